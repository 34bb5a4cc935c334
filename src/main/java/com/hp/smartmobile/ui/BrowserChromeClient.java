/*
 * Copies each title the web view reports onto the activity given at construction, so the window
 * title follows the loaded page.
 */
package com.hp.smartmobile.ui;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's title as the in-app browser's title.
 */
public class BrowserChromeClient extends WebChromeClient {

	private Activity activity;

	public BrowserChromeClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		activity.setTitle(title);
	}
}
