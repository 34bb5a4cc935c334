/*
 * Hosts the Cordova web view that runs the installed web app and ties it to native services looked
 * up by key from the SmartMobile service locator. onCreate builds the web view, adds the debug
 * console and command receiver in debug mode, and then calls initApp. initApp logs the user and
 * loads either the debug page or the app's index file. Data strings from incoming intents go to
 * IntentTaskDispatcher in onNewIntent, onActivityResult and onResume. onResume and onPause bracket
 * a usage-profile track and the push receiver, and push and shake events become JavaScript
 * document events that are held back until appReady sets isReady.
 */
package com.bellelor.kfcmos3;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.TextViewOutput;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.push.PushEvent;
import com.hp.smartmobile.service.IAppManager;
import com.hp.smartmobile.service.IPushService;
import com.hp.smartmobile.service.IResourceManager;
import com.bellelor.kfcmos3.service.IUsageProfileService;
import com.bellelor.kfcmos3.vo.LogObject;

import java.io.File;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends CordovaActivity {
	
	/**
	 * Name of the log4j logger that getLogger returns.
	 */
	private static final String TAG = "MainActivity";
	
	/**
	 * Set only by addDebugLayout, so it stays null outside debug mode and onDestroy skips
	 * unregistering it.
	 */
	private BroadcastReceiver mCommandReceiver;
	/**
	 * Also null outside debug mode; onResume checks it before routing SmartMobile output back to
	 * the console.
	 */
	private TextViewOutput mDebugConsole;
	
	/**
	 * Registered in onResume and unregistered in onPause, so DEAL_PUSH notices are handled only
	 * while the activity is in front.
	 */
	private BroadcastReceiver mDealPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// abortBroadcast stops an ordered broadcast from going on to lower-priority receivers;
			// checkPush(true) then marks the pending push as prompted, which is the flag the page
			// receives.
			abortBroadcast();
			checkPush(true);
		}
		
	};
	
	/**
	 * Set by appReady; until then handlePushMessage only records the direct flag and onShake drops
	 * the event.
	 */
	private boolean isReady =  false;
	/**
	 * Holds the direct flag of a push that came before the page was ready, so appReady can replay
	 * that push with the same flag.
	 */
	private boolean isDirectPush = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        CordovaWebView wv = new CordovaWebView(this);
        
        CordovaWebViewClient webViewClient;
        // Picks the client by API level: below Honeycomb (API 11) the plain CordovaWebViewClient,
        // otherwise the IceCream subclass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	webViewClient = new CordovaWebViewClient(this, wv);
		} else {
			webViewClient = new IceCreamCordovaWebViewClient(this, wv);
		}
        
        // init sets up the web view that later loadUrl calls load into, so it must run before
        // addDebugLayout and initApp.
        init(wv, webViewClient, new Mos3ChromeClient(this));
        
        // Debug Options
        if (SmartMobile.singleton().getSmartMobileSettings().isDebugMode()) {
            addDebugLayout();
            enableRemoteDebug();
        }
        
        initApp();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {
    		String intentDataString = intent.getDataString();
        	if (intentDataString != null) {
        		// Only data strings the dispatcher recognizes by prefix start an executor; the
        		// rest are ignored.
        		IntentTaskDispatcher.getInstance(this).dispatchIntentDataString(intentDataString);
        	}
    	}
        // Dispatch runs before super, so a matching executor acts on the new data string before
        // the base activity handles the intent.
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// A returning activity may put a data string in the result intent; it takes the same
    	// dispatcher path as onNewIntent.
    	if (intent != null) {
    		String intentDataString = intent.getDataString();
        	if (intentDataString != null) {
        		IntentTaskDispatcher.getInstance(this).dispatchIntentDataString(intentDataString);
        	}
    	}
    	super.onActivityResult(requestCode, resultCode, intent);
    }

    @SuppressLint("NewApi")
    protected void enableRemoteDebug() {
    	// WebView remote debugging needs API 19 (KitKat) or later; on earlier versions this step
    	// is skipped.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
    
    protected void addDebugLayout() {
    	LayoutInflater inflater = this.getLayoutInflater();
        // Inflated into root, so the console and its input show alongside the web view.
        View debugLayout = inflater.inflate(R.layout.debug_layout, root);
        TextView console = (TextView) debugLayout.findViewById(R.id.debug_console);
        mDebugConsole = new TextViewOutput(console);
        // From here on, SmartMobile's standard output is written to the on-screen console.
        SmartMobile.singleton().setStandardOutput(mDebugConsole);
        EditText debugInput = (EditText) debugLayout.findViewById(R.id.debug_input);
        debugInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Send IME action runs a command; other actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String command = v.getEditableText().toString();
                    // A known command clears the input, while an unknown one keeps the text and
                    // shows a toast.
                    if (Commands.doCommand(MainActivity.this, command)) {
                    	v.getEditableText().clear();
                    	handled = true;
                    } else {
                    	Toast.makeText(MainActivity.this, "Unknown command", Toast.LENGTH_SHORT).show();
                    }
                }
                return handled;
			}
		});
        
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("BROADCAST_ACTION_LOAD");
        myFilter.addAction("BROADCAST_ACTION_REFRESH");
        myFilter.addAction("BROADCAST_ACTION_SHOW_CONSOLE");
        myFilter.addAction("BROADCAST_ACTION_HIDE_CONSOLE");
        myFilter.addAction("BROADCAST_ACTION_CLEAR_CONSOLE");
        mCommandReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("BROADCAST_ACTION_LOAD")) {
					// Load specify cordova page
					int alen = intent.getExtras().getInt("argsLen");
					if (alen > 0) {
						String[] args = new String[alen];
						for (int i = 0; i < alen; i++) {
							args[i] = intent.getExtras().getString("arg" + i);
						}
						loadUrl(args[0]);
					}
				} else if (intent.getAction().equals("BROADCAST_ACTION_REFRESH")) {
					// Refresh cordova page
					appView.reload();
				} else if (intent.getAction().equals("BROADCAST_ACTION_SHOW_CONSOLE")) {
					// Show console
					mDebugConsole.show();
				} else if (intent.getAction().equals("BROADCAST_ACTION_HIDE_CONSOLE")) {
					// Hide console
					mDebugConsole.hide();
				} else if (intent.getAction().equals("BROADCAST_ACTION_CLEAR_CONSOLE")) {
					// Clear console
					mDebugConsole.clear();
				}
			}
        };
        // Only senders holding the app's own signature permission reach it, so other apps cannot
        // load pages into the container.
        registerReceiver(mCommandReceiver, myFilter, getPackageName() + ".permission.DEBUG_COMMAND", null);
    }
    
    /**
     * logUser runs first, then the page load, then a check for a push already pending, which
     * checkPush(false) marks as not prompted.
     */
    private void initApp() {
    	
    	logUser();
    	
    	if (SmartMobile.singleton().getSmartMobileSettings().isDebugMode()) {
    		loadUrl(AppProps.singleton().getDebugPageUrl());
    	} else {
        	// The mobilet id from AppProps names the installed app whose files are loaded; if the
        	// manager has no such app, no page is loaded here.
        	String id = AppProps.singleton().getMobiletId();
        	IAppManager appMgr = (IAppManager) SmartMobile.singleton().getServiceLocator()
                .lookupService("APP_SERVICE");
        	App app = appMgr.getApp(id);
        	if (app != null) {
        		String path = app.getPath();
        		getLogger().debug("App path:" + path);
        		try {
					// The app's JSON extensions must hold an index entry; without it the
					// JSONException is logged and nothing loads.
					String index = app.getJsonExtends().getString("index");
					getLogger().debug("App index:" + index);
					// Only logs what sits at the app path; the result does not change which URL is
					// loaded.
					File targetFile = new File(path);
					if (!targetFile.exists()) {
						getLogger().debug("no exist");
					} else if(targetFile.isFile()) {
						getLogger().debug("is file");
					} else {
						String[] files = targetFile.list();
						for(int i = 0; i < files.length; i++) {
							getLogger().debug(files[i]);
						}
					}
					
					String indexPath = "file://" + path + "/" + index;
					getLogger().debug(indexPath);
					loadUrl(indexPath);
				} catch (JSONException e) {
					getLogger().warn(e.toString(), e);
				}
        	}
        }
    	
    	checkPush(false);
    }
    
    @Override
    public void onDestroy() {
    	if (mCommandReceiver != null) {
    		unregisterReceiver(mCommandReceiver);
    	}
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	// The activity's current intent is dispatched on every resume, so the same data string can
    	// reach the dispatcher more than once.
    	Intent intent = getIntent();
    	if (intent != null) {
    		String intentDataString = intent.getDataString();
        	if (intentDataString != null) {
        		IntentTaskDispatcher.getInstance(this).dispatchIntentDataString(intentDataString);
        	}
    	}
    	
    	super.onResume();
    	// Registered after super.onResume and paired with the unregister in onPause.
    	registerDealPushReceiver();
    	if (mDebugConsole != null) {
    		// On return, the on-screen console becomes SmartMobile's output again, but only in
    		// debug mode where it exists.
    		SmartMobile.singleton().setStandardOutput(mDebugConsole);
    	}
    	IAppManager appMgr = (IAppManager) SmartMobile.singleton().getServiceLocator()
                .lookupService("APP_SERVICE");
    	// app may be null, in which case the track below gets a null app version.
    	App app = appMgr.getApp(AppProps.singleton().getMobiletId());
    	
        IUsageProfileService usageProfileService = (IUsageProfileService) SmartMobile
                .singleton().getServiceLocator().lookupService(
                        "USAGEPROFILE_SERVICE");
		try {
			IResourceManager resMgr = (IResourceManager) SmartMobile.singleton()
    				.getServiceLocator().lookupService("RESOURCE_SERVICE");
			ContainerInfo cinfo = resMgr.getContainerInfo();
			// Opens the usage-profile track with an empty first argument, the mobilet id, device
			// id, app version and container version; onMessage adds pages to it and postProfile
			// closes it in onPause.
			usageProfileService.beginTrack("", AppProps.singleton().getMobiletId(),
					cinfo.getDeviceId(), app != null ? app.getVersion() : null, cinfo.getContainerVersion());
		} catch (RemoteException e) {
			e.printStackTrace();
		}

    }
    
    @Override
    protected void onPause() {
    	// The push receiver is removed first, so no push notice is handled once the activity
    	// leaves the front.
    	unregisterDealPushReceiver();
    	postProfile();
    	super.onPause();
    }
    
    /**
     * Each page the web view finishes loading is a page of the usage profile begun in onResume.
     */
    @Override
    public Object onMessage(String id, Object data) {
    	// Any other message goes straight to the base class; a tracking failure is only logged, so
    	// the message still reaches super.
    	if ("onPageFinished".equals(id)) {
    		try {
    			IUsageProfileService usageProfileService = (IUsageProfileService) SmartMobile
    					.singleton().getServiceLocator().lookupService("USAGEPROFILE_SERVICE");
    			// String.valueOf turns null data into the text null instead of throwing.
    			usageProfileService.trackPage(String.valueOf(data));
    		} catch (Exception e) {
    			getLogger().warn(e.toString(), e);
    		}
    	}
    	return super.onMessage(id, data);
    }

    private void postProfile() {
		try {
			IUsageProfileService usageProfileService = (IUsageProfileService) SmartMobile
					.singleton().getServiceLocator()
					.lookupService("USAGEPROFILE_SERVICE");

			// endTrack closes the track begun in onResume and returns its log text; a null or
			// empty log is not posted.
			String log = usageProfileService.endTrack();

			if (!TextUtils.isEmpty(log)) {
				AsynLogUser asynLogUser = AsynLogUser.getInstance(this);
				// The log is posted to the server URL from AppProps.
				asynLogUser.postUsageProfile(AppProps.singleton().getServerUrl(), log);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Builds one user record from app, device, locale and location data and posts it as JSON. Any
     * failure, such as a missing app, is printed and the record is skipped, while the debug line
     * still runs.
     */
    private void logUser() {
		try {
			IAppManager appMgr = (IAppManager) SmartMobile.singleton().getServiceLocator()
	                .lookupService("APP_SERVICE");
	        App app = appMgr.getApp(AppProps.singleton().getMobiletId());
	        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        Location location = null;
	        if (locationManager != null) {
				// The GPS last-known location is tried first, then the network provider; if
				// neither has one, latitude and longitude are both sent as -1.
				location = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					location = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
			IResourceManager resMgr = (IResourceManager) SmartMobile.singleton()
					.getServiceLocator().lookupService("RESOURCE_SERVICE");
		    ContainerInfo cinfo = resMgr.getContainerInfo();
		    LogObject logObject = LogObject.newLogUser("", AppProps.singleton().getMobiletId(), 
		            cinfo.getDeviceId(), app.getVersion(), cinfo.getContainerVersion(),
		            "Android", cinfo.getDeviceType().equals("phone") ? "Phone" : "Tablet", 
		            Constants.DEVICE_MODEL, getResources().getConfiguration().locale.toString(), 
		            Constants.DEVICE_OS_VERSION, cinfo.getScreenX(), cinfo.getScreenY(), 
		            cinfo.getDpi(), (location != null) ? location.getLatitude() : -1, 
		            (location != null) ? location.getLongitude() : -1 );
		    
		    Gson gson = new Gson();
		    String logString = gson.toJson(logObject);
			AsynLogUser asynLogUser = AsynLogUser.getInstance(this);
			asynLogUser.logUser(AppProps.singleton().getServerUrl(), logString);
		} catch (Exception e) {
			e.printStackTrace();
		}
        getLogger().debug("logUser done");
	}
    
    private void registerDealPushReceiver() {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.hp.smartmobile.service.impl.DEAL_PUSH");
    	registerReceiver(mDealPushReceiver, filter);
    }
    
    private void unregisterDealPushReceiver() {
    	unregisterReceiver(mDealPushReceiver);
    }
    
    /**
     * When the page is ready, the event becomes a cordova.fireDocumentEvent call run on the UI
     * thread, and the push is cleared from the push service only inside that runnable. Before
     * that, only the direct flag is kept, and the event stays in the push service for checkPush to
     * fetch again from appReady.
     */
    public void handlePushMessage(final PushEvent event, boolean isDirect) {
    	if (isReady) {
    		// The type is JSON-quoted and then escaped for a javascript: URL; for example, type
    		// abc becomes "abc" with its quotes.
    		final String type = toJsLiteral(JSONObject.quote(event.getType()));
        	// For example, direct true with data {"a":1} gives {prompted: true, data:{"a":1}}.
        	final String eventParam = "{prompted: " + isDirect + ", data:" + toJsonLiteral(event.getData()) + "}";
        	runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				String js = "javascript:try{cordova.fireDocumentEvent(" + type + ", {emapContent:" + eventParam
                            + "});}catch(e){console.log('exception firing ' + " + type + " + ' event from native');};";
                    appView.loadUrl(js);
                    
                    IPushService pushSvr = (IPushService) SmartMobile.singleton().getServiceLocator()
                		.lookupService("PUSH_SERVICE");
                    pushSvr.clearPushMessage(event);
    			}
    		});
    	} else {
    		isDirectPush = isDirect;
    	}
    	
    }
    
    public void onShake(final float da) {
    	// While the page is not ready the shake is dropped, not queued.
    	if (isReady) {
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				// da is printed in Java float form, so 2.5 gives {"da":2.5}.
    				String js = "javascript:try{cordova.fireDocumentEvent(\"SHAKE_DEVICE\", {\"da\":"
                            + da + "});}catch(e){console.log('exception firing shake deivce event from native');};";
                    appView.loadUrl(js);
    			}
    		});
    	}
    	
    }
    
    /**
     * Marks the page ready and replays any pending push on the UI thread, using the direct flag
     * saved while the page was not ready.
     */
    public void appReady() {
    	isReady = true;
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				checkPush(isDirectPush);
			}
    	});
    }
    
    /**
     * Takes the push service's current event and does nothing when there is none. The direct flag
     * is stored before the hand-off, so a page that is not ready keeps it for appReady.
     */
    public void checkPush(boolean direct) {
    	IPushService pushSvr = (IPushService) SmartMobile.singleton().getServiceLocator()
				.lookupService("PUSH_SERVICE");
		PushEvent event = pushSvr.getCurrentPush();
		if (event != null) {
			isDirectPush = direct;
			handlePushMessage(event, direct);
		}
    }
    
    private Logger getLogger() {
		return Logger.getLogger(TAG);
    }
    
    /**
     * Turns push data into a JavaScript literal that can be embedded in the javascript: URL; null
     * data gives null.
     */
    private static String toJsonLiteral(Object data) {
    	if (data == null) {
    		return "null";
    	}
    	String text = data.toString();
    	String literal;
    	try {
    		// The text is parsed as one JSON value. A string is re-quoted, JSON null becomes null,
    		// and objects, arrays, numbers and booleans are re-serialized. E.g. {"a":1} stays an
    		// object literal. Text that goes on after the first value (plain words) is quoted whole.
    		JSONTokener tokener = new JSONTokener(text);
    		Object value = tokener.nextValue();
    		// nextClean returns 0 only at the end of the text, so any other character means more
    		// text follows the first value.
    		if (tokener.nextClean() != 0) {
    			literal = JSONObject.quote(text);
    		} else if (value instanceof String) {
    			literal = JSONObject.quote((String) value);
    		} else if (value == null || value == JSONObject.NULL) {
    			literal = "null";
    		} else {
    			literal = value.toString();
    		}
    	} catch (JSONException e) {
    		// Text that is not valid JSON, such as {a, is quoted as one whole string.
    		literal = JSONObject.quote(text);
    	}
    	return toJsLiteral(literal);
    }
    
    private static String toJsLiteral(String json) {
    	return json.replace("%", "\\u0025").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
}
