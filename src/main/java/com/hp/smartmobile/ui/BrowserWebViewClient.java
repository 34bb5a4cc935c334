/*
 * Routes link clicks in the in-app browser. http and https URLs load in the same web view, and
 * every other URL goes out as a VIEW intent.
 */
package com.hp.smartmobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps web links in the in-app browser; other schemes (tel:, mailto: ...) go to the app that
 * handles them.
 */
public class BrowserWebViewClient extends WebViewClient {

	private Activity activity;

	public BrowserWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			view.loadUrl(url);
		} else {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		// Always true: the web view never loads a URL on its own, because this method has already
		// loaded it or handed it off.
		return true;
	}
}
