package com.hp.smartmobile.utils;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;

public class ImageUtil {

	/**
	 * PNG bytes of bmp (a share thumbnail); the bitmap is recycled afterwards when needRecycle.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
