/*
 * Shows a layout holding a web view, a URL field and a close button as a full-screen translucent
 * application window, added through the activity's WindowManager rather than placed in the
 * activity's own views. show() adds the view and dismiss() removes it and then notifies the cancel
 * listener. Both log window manager exceptions instead of throwing them, so the listener runs even
 * when removal fails. A click on the root view or the close button, or a back key press on any of
 * the four views, calls dismiss. Callers load content through the web view and URL field getters.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.hp.mit.atmobile.kfc.R;

import org.apache.log4j.Logger;

public class CloseableWebViewWindow {
	
	public static interface OnCancelListener {
		public void onCancel(CloseableWebViewWindow window);
	}
	
	private final static String TAG = "CloseableWebViewWindow";
	protected WebView webView;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParam;
	private View mView;
	private OnCancelListener mCancelListener;
	protected Activity parent;
	private EditText urlView;
	private ImageButton closeBtn;

	public CloseableWebViewWindow(Activity parent) {
		this.parent = parent;
		// Inflated with no parent, so the size comes from the window LayoutParams built below, not
		// from the layout root.
		mView = parent.getLayoutInflater().inflate(
				R.layout.closeable_webview_window, null);
		webView = (WebView) mView.findViewById(R.id.web_view);
		urlView = (EditText) mView.findViewById(R.id.url_txt);
		closeBtn = (ImageButton) mView.findViewById(R.id.close_btn);
		mWindowManager = (WindowManager) parent
				.getSystemService(Context.WINDOW_SERVICE);
		// With flags 0 the window can take key focus, which the back key handling needs.
		// TRANSLUCENT lets transparent parts of the layout show what lies beneath.
		mLayoutParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, LayoutParams.TYPE_APPLICATION,
				0, PixelFormat.TRANSLUCENT);
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener is shared by both views, and this identity check limits dismissal
				// to those two.
				if(v == mView || v == closeBtn) {
					dismiss();
				}
			}
		};
		mView.setOnClickListener(onClickListener);
		closeBtn.setOnClickListener(onClickListener);
		OnKeyListener onKeyListener = new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int action = event.getAction();
				// Acting only on ACTION_DOWN means a single back press, which sends a down and
				// then an up, dismisses once.
				if(action == KeyEvent.ACTION_DOWN) {
					if(KeyEvent.KEYCODE_BACK == keyCode) {
						dismiss();
					}
				}
				// Returning false leaves the event unconsumed, so each view's own key handling
				// still runs.
				return false;
			}
		};
		// Key events go to the focused view, so the listener is set on every view that can hold
		// focus.
		mView.setOnKeyListener(onKeyListener);
		webView.setOnKeyListener(onKeyListener);
		urlView.setOnKeyListener(onKeyListener);
		closeBtn.setOnKeyListener(onKeyListener);
	}

	public void setOnCancelListener(OnCancelListener onCancelListener) {
		this.mCancelListener = onCancelListener;
	}

	public void show() {
		try {
			// Errors such as adding a view that is already attached are logged and not rethrown.
			mWindowManager.addView(mView, mLayoutParam);
		} catch (Exception e) {
			getLogger().warn(e.toString(), e);
		}
	}

	public void dismiss() {
		try {
			mWindowManager.removeView(mView);
		} catch (Exception e) {
			getLogger().warn(e.toString(), e);
		}
		// This is reached whether or not removal succeeded.
		if (mCancelListener != null) {
			mCancelListener.onCancel(this);
		}
	}

	public WebView getWebView() {
		return webView;
	}
	
	public EditText getURLView() {
		return urlView;
	}
	
	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}
}
