/*
 * Shows a web page in a Cordova web view under an inflated title bar with back, close and refresh
 * controls. The "url", "title" and "isShowTitle" extras drive the first load. The newest container
 * is kept in the static instance field, and setPageTitle, setTitleVisible and hideLoading post
 * their view changes through it to the UI thread, so other threads can call them. The web view
 * client hides the progress bar when a page finishes and shows the refresh cover when a load
 * fails. Pausing also hides the progress bar.
 */
package com.bellelor.android.superkfc.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.R;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;

/**
 * 系统内容容器
 */
@SuppressLint("NewApi")
public class SysContainer2Activity extends CordovaActivity {
	
	public static SysContainer2Activity instance;
		
	RelativeLayout titleBar;
	TextView titleText;
	ProgressBar progressBar;
	View refreshCover;
	
	public boolean created = false;

	PowerManager.WakeLock wakeLock = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Read only to pass to the web view client. loadPage reads the URL again from the extras.
        String url = getIntent().getExtras().getString("url");
        
        created = true;
        // Replaced by each new container. The posting methods use instance only to reach
        // runOnUiThread, while their tasks change the views of the activity they were built with.
        instance = this;
        
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
        super.setIntegerProperty("BackgroundColor", Color.WHITE);
        
        CordovaWebView wv = null;
        wv = new CordovaWebView(this);
        wv.setBackgroundColor(Color.WHITE);
        CordovaWebViewClient client;
        // Below API 11 the plain client is used, otherwise the IceCream one. refreshCover is still
        // null here because setupTitleBar runs later, so the clients read act.refreshCover only
        // when an event arrives.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	client = new SysContainer2LegacyWebViewClient(this, this, wv, refreshCover, url);
        } else {
        	client = new SysContainer2WebViewClient(this, this, wv, refreshCover, url);
        }
        this.init(wv, client, new CordovaChromeClient(this));
		
        // Must precede loadPage, which uses refreshCover and titleText bound here.
        setupTitleBar(wv);
        loadPage();
    }
    
    private void setupTitleBar(CordovaWebView wv) {
    	View titleBarView = this.getLayoutInflater().inflate(R.layout.sys_container_titlebar, null);
    	// Index 0 places the title bar above the web view inside root.
    	root.addView(titleBarView, 0);
    	
    	refreshCover = titleBarView.findViewById(R.id.refesh_cover);
    	refreshCover.setOnClickListener(new SysContainer2RefreshClickListener(this, wv));
    	titleBarView.findViewById(R.id.common_iv_close).setOnClickListener(new SysContainer2CloseClickListener(this));
    	titleBarView.findViewById(R.id.common_iv_back).setOnClickListener(new SysContainer2BackClickListener(this, wv));
    	
    	titleBar = (RelativeLayout) titleBarView.findViewById(R.id.common_rl_titlebar);
    	titleText = (TextView) titleBarView.findViewById(R.id.sys_container_tv1);
    	progressBar = (ProgressBar) titleBarView.findViewById(R.id.sys_container_pb_1);
	}
	
	public boolean setPageTitle(String title) {
		instance.runOnUiThread(new SysContainer2TitleTask(this, title));
		return true;
	}
	
	public boolean setTitleVisible(boolean visible) {
		instance.runOnUiThread(new SysContainer2TitleVisibleTask(this, visible));
		return true;
	}
	
	final void loadPage() {
		// Clears a refresh cover left by an earlier failed load.
		refreshCover.setVisibility(View.GONE);
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		String title = extras.getString("title");
		// getBoolean gives false for a missing key, so the title bar is hidden unless the caller
		// asks for it.
		boolean isShowTitle = extras.getBoolean("isShowTitle");
		titleText.setText(title);
		// setTitleVisible posts its change, so the title bar's visibility is applied by a later
		// UI-thread run and not before this method goes on.
		setTitleVisible(isShowTitle);
		this.loadUrl(url);
	}
    
    public void hideLoading() {
    	instance.runOnUiThread(new SysContainer2HideLoadingTask(this));
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The bar is hidden when leaving the page even if the load never finished.
		hideLoading();
	}

	/** A loaded page hides the progress bar; a failed load shows the refresh cover. */
	static class SysContainer2WebViewClient extends IceCreamCordovaWebViewClient {
		private final SysContainer2Activity act;

		SysContainer2WebViewClient(CordovaInterface cordova, SysContainer2Activity act, CordovaWebView view,
				View refreshCover, String url) {
			super(cordova, view);
			this.act = act;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			act.hideLoading();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			act.refreshCover.setVisibility(View.VISIBLE);
		}
	}

	/** The same, below API 11. */
	static class SysContainer2LegacyWebViewClient extends CordovaWebViewClient {
		private final SysContainer2Activity act;

		SysContainer2LegacyWebViewClient(CordovaInterface cordova, SysContainer2Activity act, CordovaWebView view,
				View refreshCover, String url) {
			super(cordova, view);
			this.act = act;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			act.hideLoading();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			act.refreshCover.setVisibility(View.VISIBLE);
		}
	}

	/** The refresh cover: the page loads again. */
	static class SysContainer2RefreshClickListener implements View.OnClickListener {
		private final SysContainer2Activity act;
		private final CordovaWebView wv;

		SysContainer2RefreshClickListener(SysContainer2Activity act, CordovaWebView wv) {
			this.act = act;
			this.wv = wv;
		}

		@Override
		public void onClick(View v) {
			// If the reload fails again, onReceivedError shows the cover again.
			act.refreshCover.setVisibility(View.GONE);
			wv.reload();
		}
	}

	static class SysContainer2CloseClickListener implements View.OnClickListener {
		private final SysContainer2Activity act;

		SysContainer2CloseClickListener(SysContainer2Activity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.finish();
		}
	}

	/** Back: the page's history first, then the container closes. */
	static class SysContainer2BackClickListener implements View.OnClickListener {
		private final SysContainer2Activity act;
		private final CordovaWebView wv;

		SysContainer2BackClickListener(SysContainer2Activity act, CordovaWebView wv) {
			this.act = act;
			this.wv = wv;
		}

		@Override
		public void onClick(View v) {
			// Walks back through the web view's history first; the activity finishes only when no
			// earlier page is left.
			if (wv.canGoBack()) {
				wv.goBack();
			} else {
				act.finish();
			}
		}
	}

	static class SysContainer2TitleTask implements Runnable {
		private final SysContainer2Activity act;
		private final String title;

		SysContainer2TitleTask(SysContainer2Activity act, String title) {
			this.act = act;
			this.title = title;
		}

		@Override
		public void run() {
			act.titleText.setText(title);
		}
	}

	static class SysContainer2TitleVisibleTask implements Runnable {
		private final SysContainer2Activity act;
		private final boolean visible;

		SysContainer2TitleVisibleTask(SysContainer2Activity act, boolean visible) {
			this.act = act;
			this.visible = visible;
		}

		@Override
		public void run() {
			act.titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	static class SysContainer2HideLoadingTask implements Runnable {
		private final SysContainer2Activity act;

		SysContainer2HideLoadingTask(SysContainer2Activity act) {
			this.act = act;
		}

		@Override
		public void run() {
			act.progressBar.setVisibility(View.GONE);
		}
	}
}
