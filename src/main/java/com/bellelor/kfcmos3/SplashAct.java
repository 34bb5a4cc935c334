/*
 * Runs the app's launch screen: it shows the splash layout, sends a "logon_suc" Webtrends event
 * carrying device, container and app versions, and then takes one of two paths depending on
 * SmartMobile debug mode. In release mode it waits for the SmartMobile services to be ready, runs
 * an AppUpgrader check, and on most outcomes either offers to add a home-screen shortcut or goes
 * straight to MainActivity. In debug mode it instead attaches an on-screen console, a command
 * input and a broadcast receiver that shows, hides or clears the console. The fields lastTime,
 * mUpgrader, mDebugConsole and mCommandReceiver carry state between these callbacks, and onDestroy
 * releases the receiver and the upgrader.
 */
package com.bellelor.kfcmos3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.TextViewOutput;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.domain.Status;
import com.hp.smartmobile.service.IPushService;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.impl.SmartMobileAppManager;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;
import com.bellelor.kfcmos3.task.AppUpgrader;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SplashAct extends Activity {

	private static final String TAG = "SplashAct";

	/**
	 * Shortcut states saved under KEY_INSTALL_SHORT_CUT; isShortCutInstalled treats either value
	 * as "installed", and a missing key reads as -1, which matches neither.
	 */
	private static final int INSTALL_SHORT_CUT_DONE = 5;
	private static final int INSTALL_SHORT_CUT_NEVER = 4;
	private static final String APPLICATION_SETTINGS_SHARED_PREF = "application_settings";
	private static final String KEY_INSTALL_SHORT_CUT = "askInstallShortCut";

	private ViewGroup mRoot;
	/**
	 * Set only by addDebugLayout, so it stays null in release mode.
	 */
	private TextViewOutput mDebugConsole;
	/**
	 * Registered only in debug mode; onDestroy unregisters it only when it is non-null.
	 */
	private BroadcastReceiver mCommandReceiver;
	/**
	 * Created only once all services are ready; onDestroy cancels it if it exists.
	 */
	private AppUpgrader mUpgrader;
	/**
	 * Time of the last logged step; each callback logs the gap and then resets it. For example, a
	 * start at 1000 ms and a status at 1250 ms logs "cost:250".
	 */
	private long lastTime;
	/**
	 * Built on first use and reused by later calls to showInstallShortcutDialog.
	 */
	private AlertDialog installShortcutDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_act);
		// The collector is configured before the logon event below is sent.
		WebtrendsConfigurator.ConfigureDC(this);
		this.initUI();

		// Send login webtrends
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton()
				.getServiceLocator().lookupService("RESOURCE_SERVICE");
		ContainerInfo cinfo = resMgr.getContainerInfo();
		Map<String, String> customData = new HashMap<String, String>();
		customData.put("wt.event", "logon_suc");
		customData.put("wt.dcsvid", "");
		customData.put("wt.uid", cinfo.getDeviceId());
		customData.put("wt.fr", AppProps.singleton().getDistributeUrl());
		customData.put("wt.hybird", cinfo.getContainerVersion());
		SmartMobileAppManager appMgr = (SmartMobileAppManager) SmartMobile.singleton()
		.getServiceLocator().lookupService("APP_SERVICE");
		App app = appMgr.getApp(AppProps.singleton().getMobiletId());
		// If the app is not found, the "wt.js" version key is left out of the event.
		if (app != null) {
			customData.put("wt.js", app.getVersion());
		}
		try {
			WebtrendsDataCollector.getInstance().onButtonClick("/logon", 
					"logon_suc", "load", customData);
		} catch (IllegalWebtrendsParameterValueException e) {
			e.printStackTrace();
		}
	}

	private Logger getLogger() {
		return Logger.getLogger(TAG);
	}

	private void initUI() {
		mRoot = (ViewGroup) this.findViewById(R.id.frame_root);
		// The debug branch does not itself run the upgrade check or open MainActivity.
		if (SmartMobile.singleton().getSmartMobileSettings().isDebugMode()) {
			this.addDebugLayout();
		} else {
			this.startReleaseApp();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each time the activity returns to the foreground, SmartMobile output is pointed back at
		// the console; in release mode there is no console and nothing changes.
		if (mDebugConsole != null) {
			SmartMobile.singleton().setStandardOutput(mDebugConsole);
		}
	}

	private void gotoMain() {
		// The push service is started before leaving; if the lookup returns null, this step is
		// skipped.
		startPush();

		Intent intent = new Intent(this, MainActivity.class);
		this.startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from MainActivity does not
		// return here.
		this.finish();
	}

	private void startPush() {
		IPushService pushSvr = (IPushService) SmartMobile.singleton()
				.getServiceLocator().lookupService("PUSH_SERVICE");
		if (pushSvr != null) {
			pushSvr.start();
		}
    }

	protected void startReleaseApp() {
		// Sets the baseline for the first "cost" measurement.
		lastTime = System.currentTimeMillis();
		SmartMobile.singleton().registerInitializationListener(
				new SmartMobileService.OnStatusChangeListener() {
					@Override
					public void onStatusChange(Status status) {
						String msg = status.getMessage();
						long curTime = System.currentTimeMillis();
						getLogger().debug(msg);
						long dt = curTime - lastTime;
						getLogger().debug("cost:" + Long.toString(dt));
						lastTime = curTime;
					}

					@Override
					public void onReady(SmartMobileService service) {
						long curTime = System.currentTimeMillis();
						getLogger().debug("All Service is ready!");
						long dt = curTime - lastTime;
						getLogger().debug("cost:" + Long.toString(dt));
						lastTime = curTime;

						getLogger().debug("start check upgrader!");
						// The upgrader gets the mobilet id and this activity, and the listener
						// below receives exactly one of its outcomes.
						mUpgrader = new AppUpgrader(AppProps.singleton()
								.getMobiletId(), SplashAct.this);
						mUpgrader
								.execute(new AppUpgrader.OnUpgradeListener[] { new AppUpgrader.OnUpgradeListener() {
									@Override
									public void onUpgradeAppSuccess() {
										long curTime = System.currentTimeMillis();
										getLogger().debug(
												"Upgrade app success!");
										long dt = curTime - lastTime;
										getLogger().debug(
												"cost:" + Long.toString(dt));
										lastTime = curTime;
										// Shared exit: if no shortcut is known, the dialog is
										// shown and its buttons lead to MainActivity; otherwise
										// MainActivity is opened directly.
										if (!isShortCutInstalled()) {
             								showInstallShortcutDialog();
             							}
             							else {
             								gotoMain();
             							}
									}

									@Override
									public void onUpgradeApkSuccess() {
										// This outcome only logs timing and does not navigate.
										long curTime = System.currentTimeMillis();
										getLogger().debug(
												"Upgrade apk success!");
										long dt = curTime - lastTime;
										getLogger().debug(
												"cost:" + Long.toString(dt));
										lastTime = curTime;
									}

									@Override
									public void onUpgradeFail(String err) {
										long curTime = System.currentTimeMillis();
										getLogger().debug("Upgrade fail!");
										// The error text is shown to the user, but startup then
										// continues the same way as when there is no upgrade.
										Toast.makeText(SplashAct.this, err, Toast.LENGTH_SHORT).show();
										long dt = curTime - lastTime;
										getLogger().debug(
												"cost:" + Long.toString(dt));
										lastTime = curTime;
										if (!isShortCutInstalled()) {
											showInstallShortcutDialog();
										}
										else {
											gotoMain();
										}
											
									}

									@Override
									public void onNoUpgrade() {
										long curTime = System.currentTimeMillis();
										getLogger().debug("No upgrade!");
										long dt = curTime - lastTime;
										getLogger().debug(
												"cost:" + Long.toString(dt));
										lastTime = curTime;
										if (!isShortCutInstalled()) {
											showInstallShortcutDialog();
 										}
 										else {
 											gotoMain();
 										}
									}

									@Override
									public void onUserCancelUpgradeOptionalApk() {
										long curTime = System.currentTimeMillis();
										getLogger()
												.debug("User cancel option upgrade apk!");
										long dt = curTime - lastTime;
										getLogger().debug(
												"cost:" + Long.toString(dt));
										lastTime = curTime;
										if (!isShortCutInstalled()) {
 											showInstallShortcutDialog();
 										}
 										else {
 											gotoMain();
 										}
									}

									@Override
									public void onUserCancelUpgradeApk() {
										long curTime = System.currentTimeMillis();
										getLogger().debug(
												"User cancel force upgrade apk!");
										long dt = curTime - lastTime;
										getLogger().debug(
												"cost:" + Long.toString(dt));
										lastTime = curTime;
 										// Declining a forced APK upgrade closes the splash without
 										// opening MainActivity.
 										SplashAct.this.finish();
									}
								} });
					}

					@Override
					public void onFail(Exception exception) {
						// Failure is only logged; the splash stays on screen with no navigation.
						getLogger().error(
								"SmartMobile fail:" + exception.getMessage());
						SmartMobile.singleton().println(
								"SmartMobile fail:" + exception.getMessage());
					}
				});
	}

	protected void addDebugLayout() {
		SmartMobile.singleton().registerInitializationListener(
				new SmartMobileService.OnStatusChangeListener() {
					@Override
					public void onStatusChange(Status status) {
						getLogger().debug(status.getMessage());
						SmartMobile.singleton().println(status.getMessage());
					}

					@Override
					public void onReady(SmartMobileService service) {
						getLogger().debug("SmartMobile is ready.");
						SmartMobile.singleton().println("SmartMobile is ready.");
					}

					@Override
					public void onFail(Exception exception) {
						getLogger().error(
								"SmartMobile fail:" + exception.getMessage());
						SmartMobile.singleton().println(
								"SmartMobile fail:" + exception.getMessage());
					}
				});
		LayoutInflater inflater = getLayoutInflater();
		// With a root given, inflate attaches debug_layout into mRoot and returns mRoot, so the
		// lookups below search the whole frame.
		View view = inflater.inflate(R.layout.debug_layout, mRoot); // attach

		TextView debugConsole = (TextView) view
				.findViewById(R.id.debug_console);
		mDebugConsole = new TextViewOutput(debugConsole);
		// SmartMobile println output now goes to the console TextView.
		SmartMobile.singleton().setStandardOutput(mDebugConsole);

		EditText debugInput = (EditText) view.findViewById(R.id.debug_input);
		debugInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the IME "send" action is handled; any other action returns false and keeps
				// its default behaviour.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					String value = v.getEditableText().toString();
					// The text is cleared only when Commands accepts it; an unknown command stays
					// in the field so it can be edited.
					if (Commands.doCommand(SplashAct.this, value)) {
						v.getEditableText().clear();
						handled = true;
					} else {
						Toast.makeText(SplashAct.this, "Unknown command",
								Toast.LENGTH_SHORT).show();
					}
				}
				return handled;
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		// LOAD and REFRESH are in the filter, but the receiver below ignores them.
		intentFilter.addAction("BROADCAST_ACTION_LOAD");
		intentFilter.addAction("BROADCAST_ACTION_REFRESH");
		intentFilter.addAction("BROADCAST_ACTION_SHOW_CONSOLE");
		intentFilter.addAction("BROADCAST_ACTION_HIDE_CONSOLE");
		intentFilter.addAction("BROADCAST_ACTION_CLEAR_CONSOLE");
		mCommandReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						"BROADCAST_ACTION_SHOW_CONSOLE")) {
					mDebugConsole.show();
				} else if (intent.getAction().equals(
						"BROADCAST_ACTION_HIDE_CONSOLE")) {
					mDebugConsole.hide();
				} else if (intent.getAction().equals(
						"BROADCAST_ACTION_CLEAR_CONSOLE")) {
					mDebugConsole.clear();
				}
			}
		};
		registerReceiver(mCommandReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		if (mCommandReceiver != null) {
			// The receiver is non-null only in debug mode, where it was registered.
			unregisterReceiver(mCommandReceiver);
		}
		if (mUpgrader != null) {
			// If the check was started, cancellation is requested with false as the argument.
			mUpgrader.cancel(false);
		}
		super.onDestroy();
	}

	@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
	public boolean isShortCutInstalled() {
		boolean isInstallShortcut = false;
		final ContentResolver cr = getContentResolver();
		// The launcher2 favorites provider is queried for a row whose title equals the app name; a
		// null cursor (no provider) or an empty result counts as not installed.
		final Uri CONTENT_URI = Uri
				.parse("content://com.android.launcher2.settings/favorites?notify=true");
		Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?",
				new String[] { getString(R.string.pizza_name) }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				isInstallShortcut = true;
			}
			c.close();
		}

		/** check share preference */
		final int installShortCutStatus = getSharedPreferences(APPLICATION_SETTINGS_SHARED_PREF,
				Context.MODE_PRIVATE)
				.getInt(KEY_INSTALL_SHORT_CUT, -1);
		// The saved preference overrides the launcher query: a user who chose "no" stored
		// INSTALL_SHORT_CUT_NEVER (4), so this returns true and the dialog is not shown again.
		if (INSTALL_SHORT_CUT_NEVER == installShortCutStatus || INSTALL_SHORT_CUT_DONE == installShortCutStatus) {
			isInstallShortcut = true;
		}
		return isInstallShortcut;
	}

	public void showInstallShortcutDialog() {
		// The dialog is built once and reused on later calls.
		if (null == installShortcutDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(R.string.install_short_cut_dialog);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Sends the shortcut request and records DONE, then leaves for MainActivity.
					installShortCut();
					gotoMain();
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences preferences = getSharedPreferences(
							APPLICATION_SETTINGS_SHARED_PREF,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// Stores NEVER so that later launches skip the question; commit writes it
					// synchronously before navigating.
					editor.putInt(KEY_INSTALL_SHORT_CUT, INSTALL_SHORT_CUT_NEVER);
					editor.commit();
					gotoMain();
				}
			});
			installShortcutDialog = builder.create();
			// Because the dialog is not cancelable, the user must pick one of the two buttons, and
			// both lead to MainActivity.
			installShortcutDialog.setCancelable(false);
		}
		
		try {
			// Any exception from show is logged and ignored; in that case neither button's handler
			// runs.
			installShortcutDialog.show();
		} catch (Exception ignoreException) {
			getLogger().warn(ignoreException.toString(), ignoreException);
		}
	}

	@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
	public void installShortCut() {
		// Launcher install-shortcut broadcast. The shortcut name is the same pizza_name string
		// that isShortCutInstalled searches for, so the query can find the shortcut afterwards.
		final Intent addShortCutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.pizza_name));
		// Asks the launcher not to add a second copy of a shortcut that already exists.
		addShortCutIntent.putExtra("duplicate", false);
		final Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// The shortcut launches this splash activity, so launches from it go through the same
		// startup and upgrade path.
		final Intent startIntent = new Intent(this, SplashAct.class);
		addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startIntent);
		sendBroadcast(addShortCutIntent);

		/** save into sharepreference */
		SharedPreferences preferences = getSharedPreferences(APPLICATION_SETTINGS_SHARED_PREF,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// DONE is recorded as soon as the broadcast is sent, whether or not the launcher acted on
		// it.
		editor.putInt(KEY_INSTALL_SHORT_CUT, INSTALL_SHORT_CUT_DONE);
		editor.commit();

	}

}
