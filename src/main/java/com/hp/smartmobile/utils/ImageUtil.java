/*
 * Bitmap helpers that encode a bitmap to PNG bytes in memory or write it to a file whose format
 * follows the file name.
 */
package com.hp.smartmobile.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;

public class ImageUtil {

	/**
	 * PNG bytes of bmp (a share thumbnail); the bitmap is recycled afterwards when needRecycle.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycling waits until the bytes are written, because compress reads the pixels.
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/** Writes bmp as dir/name (the folder is made), PNG for a .png name and JPEG otherwise. */
	public static void saveBitmap(Bitmap bmp, String dir, String name) throws IOException {
		File folder = new File(dir);
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		try {
			// The extension check ignores case, so "a.PNG" is written as PNG; JPEG is written at
			// quality 90.
			bmp.compress(name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			// Closes the stream even when compress throws.
			out.close();
		}
	}
}
