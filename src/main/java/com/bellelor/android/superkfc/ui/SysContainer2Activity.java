package com.bellelor.android.superkfc.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.R;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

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
        
        String url = getIntent().getExtras().getString("url");
        
        created = true;
        instance = this;
        
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
        super.setIntegerProperty("BackgroundColor", Color.WHITE);
        
        CordovaWebView wv = null;
        wv = new CordovaWebView(this);
        wv.setBackgroundColor(android.R.color.white);
        CordovaWebViewClient client;
        if (Build.VERSION.SDK_INT < 11) {
        	client = new SysContainer2LegacyWebViewClient(this, this, wv, refreshCover, url);
        } else {
        	client = new SysContainer2WebViewClient(this, this, wv, refreshCover, url);
        }
        this.init(wv, client, new CordovaChromeClient(this));
		
        setupTitleBar(wv);
        loadPage();
    }
    
    private void setupTitleBar(CordovaWebView wv) {
    	View titleBarView = this.getLayoutInflater().inflate(R.layout.sys_container_titlebar, null);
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
		refreshCover.setVisibility(View.GONE);
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		String title = extras.getString("title");
		boolean isShowTitle = extras.getBoolean("isShowTitle");
		titleText.setText(title);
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
		
		hideLoading();
	}
}
