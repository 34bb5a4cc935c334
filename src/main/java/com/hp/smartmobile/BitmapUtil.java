package com.hp.smartmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides methods related to bitmap operations.
 * 
 */
public class BitmapUtil {

	/**
	 * Decodes the image and scales it to fit the given dimensions while
	 * keeping its aspect ratio.
	 * 
	 * @param imageUri
	 *            image Uri
	 * @param width
	 *            desired width
	 * @param height
	 *            desired height
	 * 
	 * @return scaled bitmap or null if cannot decode bitmap
	 * @throws IOException if a problem occurs when opening a stream with the given Uri
	 */
	public static Bitmap getScaledBitmap(String imageUri, int width,
			int height, Context context) throws IOException {
		Bitmap bitmap = null;
		// Scaling happens when at least one bound is positive; otherwise the image is decoded at
		// full size.
		if (width > 0 || height > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions into options and allocates no pixels.
			options.inJustDecodeBounds = true;
			InputStream ins = null;
			try {
				ins = Utils.getInputStreamFromUriString(imageUri, context);
				BitmapFactory.decodeStream(ins, null, options);

				// A zero dimension means the header could not be read, so the image counts as
				// undecodable.
				if (options.outWidth == 0 || options.outHeight == 0) {
					return null;
				}
				
				// Uses the original dimensions, before sampling changes the decoded size.
				int[] wh = calculateAspectRatio(options.outWidth, options.outHeight, width, height);

				options.inJustDecodeBounds = false;
				// Example: 4000x3000 into 1000x1000 samples by width, 4000 / 1000 = 4.
				options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height);

				// The bounds pass consumed the stream, so it is closed and reopened for the real
				// decode.
				ins.close();
				ins = Utils.getInputStreamFromUriString(imageUri, context);

				bitmap = BitmapFactory.decodeStream(ins, null, options);
				if (bitmap == null) {
					return null;
				}

				// Bitmap does not have correct dimensions even if options has
				bitmap = Bitmap.createScaledBitmap(bitmap, wh[0], wh[1], true);
			} catch (IOException e) {
				throw e;
			} finally {
				// Closes whichever stream is currently open, on success and on failure.
				if (ins != null) {
					ins.close();
				}
			}
		} else {
			InputStream ins = null;
			try {
				ins = Utils.getInputStreamFromUriString(imageUri, context);
				bitmap = BitmapFactory.decodeStream(ins);
			} catch (IOException ex) {
				throw ex;
			} finally {
				if (ins != null) {
					ins.close();
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Method that calculates the dimensions so they confine to the aspect ratio.
	 * 
	 * @param origWidth original width
	 * @param origHeight original height
	 * @param boundWidth desired width
	 * @param boundHeight desired height
	 * 
	 * @return size confining to the aspect ratio; new width is the element of index 0 and new height element of index 1
	 */
	public static int[] calculateAspectRatio(int origWidth, int origHeight, int boundWidth, int boundHeight) {
		int newWidth = boundWidth;
		int newHeight = boundHeight;
		// Example: 4000x3000 into 1000x1000: 1.33 > 1.0, so height = 1000 * 3000 / 4000 = 750,
		// giving {1000, 750}. Equal ratios keep both bounds. Integer division truncates.
		if (newWidth <= 0 && newHeight <= 0) {
			newWidth = origWidth;
			newHeight = origHeight;
		} else if (newWidth > 0 && newHeight <= 0) {
			newHeight = (newWidth * origHeight) / origWidth;
		} else if (newWidth <= 0 && newHeight > 0) {
			newWidth = (newHeight * origWidth) / origHeight;
		} else {
			double newRatio = ((double) newWidth) / ((double) newHeight);
			double origRatio = ((double) origWidth) / ((double) origHeight);

			if (origRatio > newRatio) {
				newHeight = (newWidth * origHeight) / origWidth;
			} else if (origRatio < newRatio) {
				newWidth = (newHeight * origWidth) / origHeight;
			}
		}
		return new int[] { newWidth, newHeight };
	}

	/**
	 * Method that calculates  the sample size that will be used for decoding the image that will be scaled.
	 * 
	 * @param origWidth original width
	 * @param origHeight original height
	 * @param containerWidth desired width
	 * @param containerHeight desired height
	 * 
	 * @return sample size
	 */
	public static int calculateSampleSize(int origWidth, int origHeight, int containerWidth, int containerHeight) {
		// only one bound given: sample by that dimension
		if (containerWidth <= 0) {
			// Integer division gives 0 when the bound exceeds the original; BitmapFactory treats
			// sample sizes below 1 as 1.
			return origHeight / containerHeight;
		}
		if (containerHeight <= 0) {
			return origWidth / containerWidth;
		}

		float bitmapRatio = (float) origWidth / (float) origHeight;
		float containerRatio = (float) containerWidth / (float) containerHeight;

		// Samples along the dimension that overflows the container more, the same axis
		// calculateAspectRatio keeps.
		if (bitmapRatio > containerRatio) {
			return origWidth / containerWidth;
		} else {
			return origHeight / containerHeight;
		}
	}
}
