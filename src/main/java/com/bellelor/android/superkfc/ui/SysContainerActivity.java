package com.bellelor.android.superkfc.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.hp.mit.atmobile.kfc.R;
import util.DisplayScaler;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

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
        if (HomeActivity.sysContainer != null && !HomeActivity.sysContainer.isFinishing()) {
			HomeActivity.sysContainer.finish();
		}
        HomeActivity.sysContainer = this;
        instance = this;
        
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
        super.setIntegerProperty("BackgroundColor", Color.WHITE);
        
        webView = new CordovaWebView(this);
        webView.setBackgroundColor(android.R.color.white);
        CordovaWebViewClient client;
        if (Build.VERSION.SDK_INT < 11) {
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
    	root.addView(titleBarView, 0);
    	
    	refreshCover = titleBarView.findViewById(R.id.refesh_cover);
    	titleBar = (RelativeLayout) titleBarView.findViewById(R.id.common_rl_titlebar);
    	refreshCover.setOnClickListener(new SysContainerRefreshClickListener(this));
    	titleBarView.findViewById(R.id.common_iv_close).setOnClickListener(new SysContainerCloseClickListener(this));
	}
	
	public boolean setTitleVisible(boolean visible) {
		instance.runOnUiThread(new SysContainerTitleVisibleTask(this));
		return true;
	}
	
	final void loadUrlFromIntent() {
		refreshCover.setVisibility(View.GONE);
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
}
