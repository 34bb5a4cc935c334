package com.hp.smartmobile.service;

/**
 * The other versions' name of the UI manager (UI_SERVICE).
 */
public interface UiService {
	/** Shows the message on the current activity. */
	public void alert(String message);
}
