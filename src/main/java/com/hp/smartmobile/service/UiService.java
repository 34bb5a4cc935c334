/*
 * Shows alerts and controls the splash screen; continueSplash and stopSplash work as a pair on the
 * same activity.
 */
package com.hp.smartmobile.service;

import android.app.Activity;

/**
 * The other versions' name of the UI manager (UI_SERVICE).
 */
public interface UiService {
	/** Shows the message on the current activity. */
	public void alert(String message);

	/** Keeps the splash screen over the activity until stopSplash. */
	public void continueSplash(Activity activity);

	public void stopSplash(Activity activity);
}
