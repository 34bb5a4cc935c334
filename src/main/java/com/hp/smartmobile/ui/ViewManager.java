/*
 * Process-wide map of views by string key, shared across callers; release clears it under the
 * class lock.
 */
package com.hp.smartmobile.ui;

import android.view.View;

import java.util.HashMap;

/**
 * Native views kept for the web container's page; released when the container closes.
 */
public class ViewManager {
	private static final HashMap<String, View> views = new HashMap<String, View>();

	public static synchronized void release() {
		views.clear();
	}
}
