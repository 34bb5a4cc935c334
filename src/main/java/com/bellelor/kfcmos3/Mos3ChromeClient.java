/*
 * Catches the web view's JS prompt callback so that this chrome client, which is built without a
 * view, takes the first CordovaWebView that reaches it. It then passes the prompt on to Cordova's
 * own handling unchanged.
 */
package com.bellelor.kfcmos3;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

/**
 * The chrome client of MainActivity. It is built before the activity's web view exists, so it
 * takes the view from the first callback that hands it one (cordova.js's bridge prompt comes
 * first).
 */
public class Mos3ChromeClient extends CordovaChromeClient {

	public Mos3ChromeClient(CordovaInterface cordova) {
		super(cordova);
	}

	@Override
	public boolean onJsPrompt(WebView view, String origin, String message, String defaultValue,
			JsPromptResult result) {
		// The view is taken before delegating, so the base handler already runs with appView set.
		takeWebView(view);
		return super.onJsPrompt(view, origin, message, defaultValue, result);
	}

	private void takeWebView(View view) {
		// Only the first CordovaWebView is taken; later calls, or a plain WebView, leave appView
		// as it is.
		if (appView == null && view instanceof CordovaWebView) {
			setWebView((CordovaWebView) view);
		}
	}
}
