/*
 * Hosts the app's web content in a Cordova web view and runs launch and resume checks around it.
 * onCreate reads and then sets the guide flag, creates the shared Tencent instance once per
 * process and checks the package signature. It then builds the web view and loads either the debug
 * page or the installed app's index page; in debug mode it also adds a console overlay driven by
 * broadcasts. The storage service holds the shared state. KEY_MAIN_FIRSTTIME gates a one-time user
 * report, and KEY_GUIDE_FIRSTTIME gates the splash hand-off. KEY_MAIN_BACKGROUNDTIME is written in
 * onPause and cleared in onResume, and triggers a restart through SplashAct after more than 30
 * minutes away.
 */
package com.bellelor.brandkfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.phonegap.JPushPlugin;

import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.AsynLogUser;
import com.bellelor.kfcmos3.Constants;
import com.bellelor.kfcmos3.Mos3ChromeClient;
import com.bellelor.kfcmos3.vo.LogObject;
import com.google.gson.Gson;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.TextViewOutput;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.service.AppService;
import com.hp.smartmobile.service.ResourceService;
import com.hp.smartmobile.service.StorageService;
import com.hp.smartmobile.service.UiService;
import com.hp.smartmobile.ui.ImageCache;
import com.hp.smartmobile.ui.ViewManager;
import com.tencent.tauth.Tencent;

import java.io.File;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.apache.log4j.Logger;

import util.DisplayScaler;

public class MainActivity extends CordovaActivity {

	/**
	 * Set only in debug mode, by setupDebugConsole; onResume reinstalls it as standard output when
	 * it is present.
	 */
	TextViewOutput debugConsole;
	/**
	 * Registered only in debug mode, so onDestroy unregisters it only when it is non-null.
	 */
	private BroadcastReceiver consoleReceiver;
	/**
	 * Static, so the first MainActivity creates it and later instances in the same process reuse
	 * it.
	 */
	public static Tencent tencent;
	private AlertDialog alertDialog;

	private Logger getLogger() {
		return Logger.getLogger("MainActivity");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The guide flag is read before markGuideShown writes it. On a first launch it is unset
		// and no splash hand-off is posted; on every later launch one is.
		checkGuide();
		this.markGuideShown();

		if (tencent == null) {
			tencent = Tencent.createInstance(AppProps.singleton()
					.getTencentAppId(), this);
		}

		// A failed check finishes the activity, and the page is not loaded.
		verifySignature();
		if (isFinishing()) {
			return;
		}

		CordovaWebView cwv = new CordovaWebView(this);
		cwv.setBackgroundColor(Color.WHITE);

		CordovaWebViewClient cacheClient;
		// Below Honeycomb (API 11) the plain client is used; from Honeycomb on, the IceCream
		// client is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			cacheClient = new CordovaWebViewClient(this, cwv);
		} else {
			cacheClient = new IceCreamCordovaWebViewClient(this, cwv);
		}
		Mos3ChromeClient chromeClient = new Mos3ChromeClient(this);

		// init runs before the console setup and page load below, which use the activity's root
		// view, appView and loadUrl.
		init(cwv, cacheClient, chromeClient);

		if (SmartMobile.singleton().getSmartMobileSettings().isDebugMode()) {
			setupDebugConsole();
			enableWebDebugging();
		}

		loadStartPage();
	}

	@SuppressLint("NewApi")
	protected void enableWebDebugging() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	protected void setupDebugConsole() {

		// With root as the parent, the layout is attached to root and root is returned, so the
		// lookups below search the whole root.
		View overlay = this.getLayoutInflater().inflate(R.layout.debug_layout,
				root);
		TextView console = (TextView) overlay.findViewById(R.id.debug_console);
		debugConsole = new TextViewOutput(console);

		// From here on, SmartMobile output goes to the on-screen console.
		SmartMobile.singleton().setStandardOutput(debugConsole);

		EditText tb = (EditText) overlay.findViewById(R.id.debug_input);
		tb.setOnEditorActionListener(new DebugInputListener(this));

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BROADCAST_ACTION_LOAD");
		intentFilter.addAction("BROADCAST_ACTION_REFRESH");
		intentFilter.addAction("BROADCAST_ACTION_SHOW_CONSOLE");
		intentFilter.addAction("BROADCAST_ACTION_HIDE_CONSOLE");
		intentFilter.addAction("BROADCAST_ACTION_CLEAR_CONSOLE");

		consoleReceiver = new ConsoleReceiver(this);
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(consoleReceiver, intentFilter);
	}

	private void loadStartPage() {
		StorageService ss = (StorageService) SmartMobile.singleton().getServiceLocator()
				.lookupService("STORAGE_SERVICE");
		String isFirstSTime = ss
				.getProperty("KEY_MAIN_FIRSTTIME");
		// Runs only while KEY_MAIN_FIRSTTIME is unset. reportUserLogin sets it after handing off a
		// report, so a report attempt that throws is tried again on the next launch.
		if (isFirstSTime == null) {
			this.reportUserLogin();
		}

		// Debug mode loads the configured start URL. Otherwise the installed app's index page loads,
		// but only when the app is found and has an "index" key; a null app loads nothing.
		if (SmartMobile.singleton().getSmartMobileSettings().isDebugMode()) {
			loadUrl(AppProps.singleton().getDebugPageUrl());
		} else {
			String appId = AppProps.singleton().getMobiletId();
			AppService as = (AppService) SmartMobile.singleton().getServiceLocator()
					.lookupService("APP_SERVICE");
			App app = as.getApp(appId);
			if (app != null) {
				String indexFolder = app.getPath();
				getLogger().debug("App path:" + indexFolder);
				try {
					// getString throws when there is no index key; the catch logs it and no page
					// loads.
					String index = app.getJsonExtends().getString("index");
					getLogger().debug("App index:" + index);

					File f = new File(indexFolder);

					if (!f.exists()) {
						getLogger().debug("no exist");
					} else if (f.isFile()) {
						getLogger().debug("is file");
					} else {
						// a directory: log its entries
						String[] lists = f.list();
						for (int i = 0; i < lists.length; i++) {
							getLogger().debug(lists[i]);
						}
					}

					getLogger().debug("file://" + indexFolder + "/" + index);
					loadUrl("file://" + indexFolder + "/" + index);
				} catch (Exception e) {
					getLogger().warn(e.toString(), e);
				}
			}

		}
	}

	@Override
	public void onDestroy() {
		if (consoleReceiver != null) {
			unregisterReceiver(consoleReceiver);
		}
		super.onDestroy();
		ViewManager.release();
		ImageCache.clear();
	}
	
	@Override
	protected void onResume(){
		
		// The push plugin leaves a pending alert in a static field. It is shown once and then
		// cleared, so later resumes do not show it again.
		if(JPushPlugin.notificationAlert != null)
		{
			showAlert(JPushPlugin.notificationAlert);
			
			JPushPlugin.notificationAlert = null;
		}
		super.onResume();	
		if (debugConsole != null) {
			SmartMobile.singleton().setStandardOutput(debugConsole);
		}
		
		StorageService ss = (StorageService) SmartMobile.singleton().getServiceLocator()
				.lookupService("STORAGE_SERVICE");
		String backgroundTime = ss
				.getProperty("KEY_MAIN_BACKGROUNDTIME");
		// No saved time, as on the first resume after a launch, means no restart check.
		if (backgroundTime != null) {
			// back after more than 30 minutes in the background
			if ((System.currentTimeMillis() - Long.valueOf(backgroundTime)) > 1800000L) {
				// 1800000 ms is 30 × 60 × 1000. A pause at time T followed by a resume at T +
				// 1800001 restarts; a resume at T + 1800000 does not.
				restartAfterBackground();
			}
		}
		// Cleared on every resume, so each timestamp covers only one pause; the next onPause
		// writes a fresh one.
		clearBackgroundTime();
	}
	
	private void restartAfterBackground() {
		Handler handlerReload = new Handler();
		// After 500 ms, RestartRunnable opens SplashAct and finishes this activity.
		handlerReload.postDelayed(new RestartRunnable(this),
				500L);
	}
	
	private void saveBackgroundTime()
	{
		StorageService ss = (StorageService) SmartMobile.singleton().getServiceLocator()
				.lookupService("STORAGE_SERVICE");
		// Epoch milliseconds as a decimal string, the form that onResume parses with Long.valueOf.
		ss.setProperty("KEY_MAIN_BACKGROUNDTIME", String.valueOf(System.currentTimeMillis()));
	}
	
	private void clearBackgroundTime()
	{
		StorageService ss = (StorageService) SmartMobile.singleton().getServiceLocator()
				.lookupService("STORAGE_SERVICE");
		ss.setProperty("KEY_MAIN_BACKGROUNDTIME", null);
	}
	
	@Override
	protected void onPause(){		
		super.onPause();
		this.saveBackgroundTime();
	}

	/**
	 * Sends a one-time user report and passes it, serialized with Gson, to AsynLogUser along with
	 * the server URL. The report holds device, app and container versions, locale, screen, the
	 * last known location and the push registration id. Any exception, such as a null app, skips
	 * the rest, including the first-time mark. "logUser done" is logged either way.
	 */
	private void reportUserLogin() {
		try {
			AppService as = (AppService) SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
			App app = as.getApp(AppProps.singleton().getMobiletId());

			// Get location
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location location = null;
			// The last GPS fix is preferred, then the network one; with neither, latitude and
			// longitude are sent as -1.
			if (locationManager != null) {
				location = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					location = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}

			ResourceService rs = (ResourceService) SmartMobile.singleton().getServiceLocator()
					.lookupService("RESOURCE_SERVICE");
			ContainerInfo ci = rs.getContainerInfo();

			// A device type of phone is sent as Phone, and any other value as Tablet.
			LogObject report = LogObject.newLogUser("", AppProps.singleton()
					.getMobiletId(), ci.getDeviceId(), app.getVersion(),
					ci.getContainerVersion(), "Android",
					ci.getDeviceType().equals("phone") ? "Phone"
							: "Tablet",
					Constants.DEVICE_MODEL, getResources()
							.getConfiguration().locale.toString(),
							Constants.DEVICE_OS_VERSION, ci.getScreenX(), ci
							.getScreenY(), ci.getDpi(),
					(location != null) ? location.getLatitude() : -1,
					(location != null) ? location.getLongitude() : -1);
			report.setRegistrationId(cn.jpush.android.api.JPushInterface.getRegistrationID(this));

			Gson gson = new Gson();
			String strReport = gson.toJson(report);

			AsynLogUser ls = AsynLogUser.getInstance(this);
			ls.logUser(AppProps.singleton().getServerUrl(), strReport);
			StorageService ss2 = (StorageService) SmartMobile.singleton().getServiceLocator()
					.lookupService("STORAGE_SERVICE");
			// Written only after logUser returns, so loadStartPage skips the report on later
			// launches.
			ss2.setProperty("KEY_MAIN_FIRSTTIME", String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		getLogger().debug("logUser done");
	}
	
	public void showAlert(String msg) {
	 // The dialog is built once. Later calls reuse it with the new message as its title.
	 if (this.alertDialog == null) {
		 AlertDialog.Builder dlg = new AlertDialog.Builder(this);
         dlg.setIcon(R.drawable.icon);
         dlg.setTitle(msg);
         dlg.setPositiveButton(android.R.string.ok, null);
         alertDialog = dlg.create();
         alertDialog.setCancelable(true);
	 }
	 this.alertDialog.setTitle(msg);
	 
	 // A failing show is logged rather than thrown.
	 try {
		this.alertDialog.show();
    } catch (Exception e) {
        getLogger().warn(e.toString(), e);
    }
}

	/**
	 * Finishes the activity when DisplayScaler.checkSignature rejects the first signing
	 * certificate. An exception while reading the certificate is printed, and the activity carries
	 * on.
	 */
	private void verifySignature() {
		try {
			Signature[] sigs = getPackageManager().getPackageInfo(
					this.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

			if (!DisplayScaler.checkSignature(sigs[0].toByteArray(), "MD5")) {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When an earlier launch has set the guide flag, posts GuideRunnable to the UI thread.
	 */
	private void checkGuide() {
		StorageService ss = (StorageService) SmartMobile.singleton().getServiceLocator()
				.lookupService("STORAGE_SERVICE");
		String isGuideShown = ss
				.getProperty("KEY_GUIDE_FIRSTTIME");
		if (isGuideShown != null) {
			try {
				UiService uiService = (UiService) SmartMobile.singleton()
						.getServiceLocator().lookupService("UI_SERVICE");
				Activity activity = getActivity();
				activity.runOnUiThread(new GuideRunnable(this, uiService,
						activity));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void markGuideShown() {
		StorageService ss = (StorageService) SmartMobile.singleton().getServiceLocator()
				.lookupService("STORAGE_SERVICE");
		// Overwritten on every launch; checkGuide only cares whether it is set.
		ss.setProperty("KEY_GUIDE_FIRSTTIME", String.valueOf(System.currentTimeMillis()));
	}

	/** The console's broadcasts: load a page, refresh it, show, hide or clear the console. */
	static class ConsoleReceiver extends BroadcastReceiver {
		private final MainActivity act;

		ConsoleReceiver(MainActivity act) {
			this.act = act;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BROADCAST_ACTION_LOAD".equals(action)) {
				// The URL comes in the extra arg0, which is read only when argsLen is above zero.
				if (intent.getIntExtra("argsLen", 0) > 0) {
					act.loadUrl(intent.getStringExtra("arg0"));
				}
			} else if ("BROADCAST_ACTION_REFRESH".equals(action)) {
				act.appView.reload();
			} else if ("BROADCAST_ACTION_SHOW_CONSOLE".equals(action)) {
				// debugConsole is non-null here, because setupDebugConsole registers this receiver
				// only after setting it.
				act.debugConsole.show();
			} else if ("BROADCAST_ACTION_HIDE_CONSOLE".equals(action)) {
				act.debugConsole.hide();
			} else if ("BROADCAST_ACTION_CLEAR_CONSOLE".equals(action)) {
				act.debugConsole.clear();
			}
		}
	}

	/** Back after a long time away: the app starts again from its splash, which checks for upgrades. */
	static class RestartRunnable implements Runnable {
		private final MainActivity act;

		RestartRunnable(MainActivity act) {
			this.act = act;
		}

		@Override
		public void run() {
			act.startActivity(new Intent(act, SplashAct.class));
			act.finish();
		}
	}

	/** Keeps the splash over the page until the page stops it (YumUIWidget stopSplash). */
	static class GuideRunnable implements Runnable {
		private final UiService uiService;
		private final Activity activity;

		GuideRunnable(MainActivity act, UiService uiService, Activity activity) {
			this.uiService = uiService;
			this.activity = activity;
		}

		@Override
		public void run() {
			uiService.continueSplash(activity);
		}
	}
}
