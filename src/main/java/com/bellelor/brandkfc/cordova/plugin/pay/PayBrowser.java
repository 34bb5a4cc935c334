/*
 * A shared singleton that turns Cordova actions into a closeable web view; init must supply the
 * activity before handle is called. handle runs open or close on the UI thread. The NO_RESULT
 * answer keeps the callback alive, page starts and stops are reported as kept results, and a
 * cancel reports exit and releases the callback. Only one window is open at a time: opening again
 * dismisses the previous one.
 */
package com.bellelor.brandkfc.cordova.plugin.pay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellelor.mos.atmobile.uiwidget.CloseableWebViewWindow;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pay page browser of YumInAppBrowser, after Cordova's InAppBrowser: "open" shows a URL in a
 * closeable web view over the page and reports {type: loadstart | loadstop | exit, url} to the
 * caller; "close" closes it.
 */
public class PayBrowser {

	private static PayBrowser instance;

	private Activity activity;
	private CloseableWebViewWindow window;
	private CallbackContext callbackContext;

	public static synchronized PayBrowser getInstance() {
		if (instance == null) {
			instance = new PayBrowser();
		}
		return instance;
	}

	public void init(Activity activity) {
		this.activity = activity;
	}

	public boolean handle(String action, JSONArray args, CallbackContext callbackContext) {
		if ("open".equals(action)) {
			final String url = args.optString(0);
			// Stored before the UI thread runs open, which captures it for this window's events.
			this.callbackContext = callbackContext;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					open(url);
				}
			});
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			// Keeping the callback lets the later loadstart, loadstop and exit results reach the
			// same caller.
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("close".equals(action)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (window != null) {
						window.dismiss();
					}
				}
			});
			return true;
		}
		// False tells the caller that this action is not handled here.
		return false;
	}

	private void open(String url) {
		if (window != null) {
			window.dismiss();
		}
		final CloseableWebViewWindow opened = new CloseableWebViewWindow(activity);
		window = opened;
		// Copying the callback into a local ties each window to the caller that opened it, even
		// after a later open replaces the field.
		final CallbackContext events = callbackContext;
		opened.getWebView().getSettings().setJavaScriptEnabled(true);
		opened.getWebView().setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
				opened.getURLView().setText(pageUrl);
				send(events, "loadstart", pageUrl, true);
			}

			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				send(events, "loadstop", pageUrl, true);
			}
		});
		opened.setOnCancelListener(new CloseableWebViewWindow.OnCancelListener() {
			@Override
			public void onCancel(CloseableWebViewWindow closed) {
				// A replaced window's cancel must not clear the field that now holds the newer
				// window.
				if (window == closed) {
					window = null;
				}
				send(events, "exit", closed.getWebView().getUrl(), false);
			}
		});
		opened.getURLView().setText(url);
		opened.getWebView().loadUrl(url);
		opened.show();
	}

	private static void send(CallbackContext events, String type, String url, boolean keep) {
		JSONObject event = new JSONObject();
		try {
			event.put("type", type);
			event.put("url", url);
		} catch (JSONException e) {
			// If the event cannot be built, nothing is sent.
			return;
		}
		PluginResult result = new PluginResult(PluginResult.Status.OK, event);
		result.setKeepCallback(keep);
		events.sendPluginResult(result);
	}
}
