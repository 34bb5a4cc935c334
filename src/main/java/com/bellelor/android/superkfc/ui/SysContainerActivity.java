/*
 * A second Cordova web container that allows only one copy at a time: on create it finishes the
 * activity HomeActivity.containerActivity points to, if that one is not already finishing, and
 * takes its place. The page comes from the "url" extra, and the title bar starts hidden on every
 * load. After a failed load, tapping the refresh cover loads the intent's URL again. showLoading,
 * hideLoading and setProgressValue post changes to the progress bar through the static instance
 * onto the UI thread, so other threads can call them. getStatusBarHeight asks DisplayScaler.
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

import com.hp.mit.atmobile.kfc.R;
import util.DisplayScaler;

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
public class SysContainerActivity extends CordovaActivity {
	
	public static SysContainerActivity instance;
	
	RelativeLayout titleBar;
	CordovaWebView webView;
	View refreshCover;
	
	public boolean created = false;

	PowerManager.WakeLock wakeLock = null;
	
	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        created = true;
        // The isFinishing check leaves alone a container that is already on its way out. Either
        // way this activity becomes the one HomeActivity points to.
        if (HomeActivity.containerActivity != null && !HomeActivity.containerActivity.isFinishing()) {
			HomeActivity.containerActivity.finish();
		}
        HomeActivity.containerActivity = this;
        instance = this;
        
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
        super.setIntegerProperty("BackgroundColor", Color.WHITE);
        
        webView = new CordovaWebView(this);
        webView.setBackgroundColor(Color.WHITE);
        CordovaWebViewClient client;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	// refreshCover is still null here because setupTitleBar runs after init. The clients
        	// read act.refreshCover only when an error arrives.
        	client = new SysContainerLegacyWebViewClient(this, this, webView, refreshCover);
        } else {
        	client = new SysContainerWebViewClient(this, this, webView, refreshCover);
        }
        this.init(webView, client, new CordovaChromeClient(this));
		
        setupTitleBar();
        loadUrlFromIntent();
    }
	
	private void setupTitleBar() {
    	View titleBarView = this.getLayoutInflater().inflate(R.layout.sys_container_titlebar, null);
    	// Index 0 places the title bar above the web view inside root.
    	root.addView(titleBarView, 0);
    	
    	refreshCover = titleBarView.findViewById(R.id.refesh_cover);
    	titleBar = (RelativeLayout) titleBarView.findViewById(R.id.common_rl_titlebar);
    	refreshCover.setOnClickListener(new SysContainerRefreshClickListener(this));
    	titleBarView.findViewById(R.id.common_iv_close).setOnClickListener(new SysContainerCloseClickListener(this));
	}
	
	public boolean setTitleVisible(boolean visible) {
		instance.runOnUiThread(new SysContainerTitleVisibleTask(this, visible));
		return true;
	}
	
	final void loadUrlFromIntent() {
		refreshCover.setVisibility(View.GONE);
		// Hidden on every load, including reloads from the refresh cover. Only a later
		// setTitleVisible(true) shows it.
		titleBar.setVisibility(View.GONE);
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		extras.getBoolean("isShowTitle");
		this.loadUrl(url);
	}
    
    public void hideLoading() {
    	instance.runOnUiThread(new SysContainerHideLoadingTask(this));
	}
    
    public void showLoading() {
    	instance.runOnUiThread(new SysContainerShowLoadingTask(this));
    }
    
    public int getStatusBarHeight() {
    	return DisplayScaler.getStatusBarHeight(instance);
    }
    
    public boolean setProgressValue(final int progress) {
    	instance.runOnUiThread(new SysContainerProgressTask(this, progress));
		return true;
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
	}

	/** A loaded page hides the loading bar; a failed load shows the refresh cover. */
	static class SysContainerWebViewClient extends IceCreamCordovaWebViewClient {
		private final SysContainerActivity act;

		SysContainerWebViewClient(CordovaInterface cordova, SysContainerActivity act, CordovaWebView view,
				View refreshCover) {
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
	static class SysContainerLegacyWebViewClient extends CordovaWebViewClient {
		private final SysContainerActivity act;

		SysContainerLegacyWebViewClient(CordovaInterface cordova, SysContainerActivity act, CordovaWebView view,
				View refreshCover) {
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

	/** The refresh cover: the page of the intent loads again. */
	static class SysContainerRefreshClickListener implements View.OnClickListener {
		private final SysContainerActivity act;

		SysContainerRefreshClickListener(SysContainerActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// Besides reloading, this hides the cover and the title bar again, as any load through
			// loadUrlFromIntent does.
			act.loadUrlFromIntent();
		}
	}

	static class SysContainerCloseClickListener implements View.OnClickListener {
		private final SysContainerActivity act;

		SysContainerCloseClickListener(SysContainerActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.finish();
		}
	}

	static class SysContainerTitleVisibleTask implements Runnable {
		private final SysContainerActivity act;
		private final boolean visible;

		SysContainerTitleVisibleTask(SysContainerActivity act, boolean visible) {
			this.act = act;
			this.visible = visible;
		}

		@Override
		public void run() {
			act.titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/** The loading bar above the page. */
	static class SysContainerShowLoadingTask implements Runnable {
		private final SysContainerActivity act;

		SysContainerShowLoadingTask(SysContainerActivity act) {
			this.act = act;
		}

		@Override
		public void run() {
			// The bar is found by id each time because no field keeps it. It lives in the title
			// bar view inflated in setupTitleBar.
			act.findViewById(R.id.sys_container_pb_1).setVisibility(View.VISIBLE);
		}
	}

	static class SysContainerHideLoadingTask implements Runnable {
		private final SysContainerActivity act;

		SysContainerHideLoadingTask(SysContainerActivity act) {
			this.act = act;
		}

		@Override
		public void run() {
			act.findViewById(R.id.sys_container_pb_1).setVisibility(View.GONE);
		}
	}

	static class SysContainerProgressTask implements Runnable {
		private final SysContainerActivity act;
		private final int progress;

		SysContainerProgressTask(SysContainerActivity act, int progress) {
			this.act = act;
			this.progress = progress;
		}

		@Override
		public void run() {
			ProgressBar bar = (ProgressBar) act.findViewById(R.id.sys_container_pb_1);
			// Leaving indeterminate mode lets the value show. Against the default maximum of 100,
			// a progress of 40 fills 40 percent of the bar.
			bar.setIndeterminate(false);
			bar.setProgress(progress);
		}
	}
}
