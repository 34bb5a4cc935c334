/*
 * Process-wide bitmap map keyed by string and shared by all callers; clear empties it under the
 * class lock.
 */
package com.hp.smartmobile.ui;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Images kept in memory for the web container's native views; dropped when the container closes.
 */
public class ImageCache {
	private static final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	public static synchronized void clear() {
		images.clear();
	}
}
