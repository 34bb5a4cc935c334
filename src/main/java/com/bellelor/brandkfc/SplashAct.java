/*
 * Runs the start screen. It checks the package signature and sets the display scales, then either
 * builds a debug console or waits for the service layer before an upgrade check runs. Control
 * passes through callbacks in a fixed chain. The services' ready callback starts the load task,
 * and the load listener starts a worker thread. The worker looks for a home screen shortcut, and
 * back on the UI thread it either offers one or posts the delayed start, which opens the next
 * screen and finishes this one. The running flag, cleared in onDestroy, stops that last step once
 * the activity is gone.
 */
package com.bellelor.brandkfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.task.AppUpgrader;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.TextViewOutput;
import com.hp.smartmobile.domain.Status;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.StorageService;

import org.apache.log4j.Logger;

import util.DisplayScaler;

public class SplashAct extends Activity {
	final Logger getLogger() {
		return Logger.getLogger("SplashAct");
	}

	/**
	 * Set when loading starts; the ready callback logs the time elapsed since it.
	 */
	long startTime;

	public int loadCount = 0;

	/**
	 * Cleared in onDestroy so that a delayed start firing after the activity is gone opens no
	 * other screen.
	 */
	private boolean running = true;

	/**
	 * Kept so that onDestroy can cancel a load still in progress.
	 */
	private AppUpgrader loadTask;

	private AppUpgrader.OnUpgradeListener  loadListener;

	private ViewGroup debugContainer;

	private BroadcastReceiver commandReceiver;

	/**
	 * Built on the first show and reused on later calls.
	 */
	private AlertDialog shortcutDialog;

	/**
	 * Non-null only in debug mode, after initDebugConsole has run.
	 */
	TextViewOutput console;

	SplashAct activity;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_act);
		// Must be set before initScreenMetrics, which reads resources through this field.
		activity = this;
		initScreenMetrics();
		checkAndRoute();

	}

	private void checkAndRoute() {
		// A failed check finishes the activity, and nothing is loaded or shown after it.
		verifySignature();
		if (isFinishing()) {
			return;
		}
		// In debug mode no load starts from here, because the debug callback only prints the
		// service status.
		if (SmartMobile.singleton().getSmartMobileSettings().isDebugMode()) {
			initDebugConsole();
		} else {
			startLoading();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		com.hp.smartmobile.service.StorageService ss = (com.hp.smartmobile.service.StorageService) SmartMobile
				.singleton().getServiceLocator()
				.lookupService("STORAGE_SERVICE");
		// Stamped only once: the first resume stores the current time and later resumes keep it.
		Object pf = ss.getProperty("KEY_PUSH_FIRSTTIME");
		if (pf == null) {
			ss.setProperty("KEY_PUSH_FIRSTTIME", String.valueOf(System.currentTimeMillis()));
		}
		// In debug mode each resume points the shared standard output back at this console.
		if (console != null) {
			SmartMobile.singleton().setStandardOutput(console);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
 	}

	/**
	 * Clears the stored background time and runs the next step after a short
	 * delay.
	 */
	final void delayedStart() {
		clearBackgroundTime();
		// new Handler() binds to the calling thread's looper. The callers here run on the UI
		// thread, so the next screen opens there after 5 ms.
		new Handler().postDelayed(new SplashDelayRunnable(this), 5);
	}

	protected void startWorker() {
		// A separate thread is used because hasShortcut queries a content provider; the worker
		// hands its result back to the UI thread.
		Thread worker = new Thread(new SplashWorkerRunnable(this));
		worker.start();
	}

	private void clearBackgroundTime() {
		com.hp.smartmobile.service.StorageService ss = (com.hp.smartmobile.service.StorageService) SmartMobile
				.singleton().getServiceLocator()
				.lookupService("STORAGE_SERVICE");
		ss.setProperty("KEY_MAIN_BACKGROUNDTIME",
				null);
	}

	protected void startLoading() {
		startTime = System.currentTimeMillis();
		// Loading goes on only from the listener's onReady, which calls loadData.
		SmartMobile.singleton().registerInitializationListener(new SplashStartCallback( this));
	}

	/**
	 * Starts the load task for the configured app; each call counts as one
	 * load attempt.
	 */
	final void loadData() {
		loadCount++;
		loadTask = new AppUpgrader(AppProps.singleton().getMobiletId(), this);
		loadListener = new SplashLoadListener(this);
		// The task reports back through the listener, and onDestroy can cancel it through
		// loadTask.
		loadTask.execute(new AppUpgrader.OnUpgradeListener[] { loadListener });
	}

	protected void initDebugConsole() {
		SmartMobile.singleton().registerInitializationListener(new DebugStartCallback(this));
		// The debug layout is inflated straight into the root frame and attached there as a child.
		debugContainer = (ViewGroup) findViewById(R.id.frame_root);
		View root = getLayoutInflater().inflate(R.layout.debug_layout,
				debugContainer);
		TextView tv1 = (TextView) root.findViewById(R.id.debug_console);
		console = new TextViewOutput(tv1);
		SmartMobile.singleton().setStandardOutput(console);
		EditText et = (EditText) root.findViewById(R.id.debug_input);
		et.setOnEditorActionListener(new DebugInputListener(this));
		
		// Five actions are registered, but DebugCommandReceiver acts only on show, hide and clear.
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_ACTION_LOAD");
		filter.addAction("BROADCAST_ACTION_REFRESH");
		filter.addAction("BROADCAST_ACTION_SHOW_CONSOLE");
		filter.addAction("BROADCAST_ACTION_HIDE_CONSOLE");
		filter.addAction("BROADCAST_ACTION_CLEAR_CONSOLE");
		commandReceiver = new DebugCommandReceiver(this);
		registerReceiver(commandReceiver, filter);

	}

	@Override
	public void onDestroy() {
		// The receiver exists only in debug mode, and unregistering one that was never registered
		// throws, hence the null check.
		if (commandReceiver != null) {
			unregisterReceiver(commandReceiver);
		}
		if (loadTask != null) {
			loadTask.cancel(false);
		}
		running = false;
		super.onDestroy();
	}
	
	@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
	public boolean hasShortcut() {
		String url = "content://com.android.launcher2.settings/favorites?notify=true";
		Uri CONTENT_URI = Uri.parse(url);
		// Looks up the launcher's favorites by title, matched against the app name string; a row
		// found means the shortcut already exists.
		Cursor c = getContentResolver().query(CONTENT_URI,
				new String[] { "title", "iconResource" }, "title=?",
				new String[] { getString(R.string.pizza_name) }, null);
		boolean result = false;
		if (c != null && c.moveToFirst()) {
			c.close();
			result = true;
		}

		SharedPreferences settings = getSharedPreferences(
				"application_settings", Context.MODE_PRIVATE);
		// -1: not asked yet
		int askAgain = settings.getInt("askInstallShortCut", -1);
		// 4 and 5 are the answers the dialog stores, so a user asked once is not asked again,
		// whether they accepted or refused. Example: a stored 4 returns true even when no launcher
		// row was found.
		if (4 == askAgain || 5 == askAgain) {
			result = true;
		}
		return result;
	}

	/**
	 * 4 for user reject, 5 for user allow.
	 */
	public void showShortcutDialog() {
		if (shortcutDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon2);
			builder.setTitle(R.string.install_short_cut_dialog);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Accepting installs the shortcut, which stores 5, and then goes on.
					installShortcut();
					delayedStart();
				}
			});
			builder.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences settings = getSharedPreferences(
									"application_settings",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							// A refusal is stored as 4 so that hasShortcut stops offering the
							// dialog.
							editor.putInt("askInstallShortCut", 4);
							editor.commit();
							delayedStart();
						}
					});
			shortcutDialog = builder.create();
			// The dialog can't be cancelled, so the user must pick one of the two buttons, and
			// both go on to delayedStart.
			shortcutDialog.setCancelable(false);
		}
		try {
			// A failure to show the dialog is only logged.
			shortcutDialog.show();
		} catch (Exception e) {
			getLogger().warn(e.toString(), e);
		}
	}

	/**
	 * create shortcut icon to desktop
	 */
	@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
	public void installShortcut() {
		Intent addShortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");

		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.pizza_name));

		// Asks the launcher not to add a second icon with the same name.
		addShortcutIntent.putExtra("duplicate", false);

		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
		 Intent.ShortcutIconResource.fromContext(this,
		 R.drawable.icon2));

		// The shortcut opens this splash screen.
		Intent setAction = new Intent(this,
				SplashAct.class);
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, setAction);
		sendBroadcast(addShortcutIntent);

		SharedPreferences settings = getSharedPreferences(
				"application_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("askInstallShortCut", 5);
		editor.commit();
	}

	private void verifySignature() {
		String type = "MD5";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signing certificate is checked, with the digest type MD5.
			boolean checkResult = DisplayScaler.checkSignature(
					packageInfo.signatures[0].toByteArray(), type);
			if (!checkResult) {
				// finish() here makes checkAndRoute stop at its isFinishing test.
				finish();
			}
		} catch (Exception e) {
			// An exception while reading the package info is only printed, and the start goes on.
			e.printStackTrace();
		}
	}

	private void initScreenMetrics() {
		// Obtain the display metrics
		DisplayMetrics metrics = new DisplayMetrics();

		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;

		Resources resources = this.activity.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();

		// Compute the device density
		float density = dm.density;

		DisplayScaler.setDensity(density, this.activity);

		// The width scale is the width in dp over a 320 dp reference. If pxToDp gives 360 for the
		// width, the scale is 360 / 320 = 1.125.
		float sDisplayScaleW = (float) (Double.valueOf(DisplayScaler.pxToDp(
				this.activity, widthPixels)) / 320);
		DisplayScaler.setWidthScale(sDisplayScaleW, this.activity);

		// Computed the same way as the width scale and stored as the layout scale.
		float sDisplayScaleDIPW = (float) (Double.valueOf(DisplayScaler.pxToDp(
				this.activity, widthPixels)) / 320);
		DisplayScaler.setLayoutScale(sDisplayScaleDIPW, this.activity);

		// The height is measured against 568 dp: a height of 640 dp gives 640 / 568 ≈ 1.127.
		float sDisplayScaleDIPH = (float) (Double.valueOf(DisplayScaler.pxToDp(
				this.activity, heightPixels)) / 568);
		DisplayScaler.setHeightScale(sDisplayScaleDIPH, this.activity);
	}

	/** The services are ready: the load of the app (its upgrade check) starts. */
	static class SplashStartCallback implements SmartMobileService.OnStatusChangeListener {
		private final SplashAct act;

		SplashStartCallback(SplashAct act) {
			this.act = act;
		}

		@Override
		public void onStatusChange(Status status) {
			act.getLogger().debug(status.getMessage());
		}

		@Override
		public void onReady(SmartMobileService service) {
			// Logs the time since startLoading; a ready call 850 ms later logs cost:850.
			act.getLogger().debug("All services ready, cost:" + (System.currentTimeMillis() - act.startTime));
			act.loadData();
		}

		// The splash stays, as it does in this version.
		@Override
		public void onFail(Exception exception) {
			act.getLogger().error("SmartMobile fail:" + exception.getMessage());
		}
	}

	/** Debug mode: the start is printed on the console; the console's commands go on from there. */
	static class DebugStartCallback implements SmartMobileService.OnStatusChangeListener {
		private final SplashAct act;

		DebugStartCallback(SplashAct act) {
			this.act = act;
		}

		@Override
		public void onStatusChange(Status status) {
			SmartMobile.singleton().println(status.getMessage());
		}

		@Override
		public void onReady(SmartMobileService service) {
			SmartMobile.singleton().println("SmartMobile is ready.");
		}

		@Override
		public void onFail(Exception exception) {
			act.getLogger().error("SmartMobile fail:" + exception.getMessage());
			SmartMobile.singleton().println("SmartMobile fail:" + exception.getMessage());
		}
	}

	/**
	 * The end of the load: the app is current (or could not be checked) and the splash goes on;
	 * a new APK is being installed; or a forced APK upgrade was refused and the app closes.
	 */
	static class SplashLoadListener implements AppUpgrader.OnUpgradeListener {
		private final SplashAct act;

		SplashLoadListener(SplashAct act) {
			this.act = act;
		}

		@Override
		public void onUpgradeFail(String err) {
			// A failed check does not stop the start: like no upgrade, it goes on to the shortcut
			// check.
			act.getLogger().warn("load fail: " + err);
			act.startWorker();
		}

		@Override
		public void onNoUpgrade() {
			act.startWorker();
		}

		@Override
		public void onUpgradeAppSuccess() {
			act.startWorker();
		}

		@Override
		public void onUpgradeApkSuccess() {
		}

		@Override
		public void onUserCancelUpgradeApk() {
			act.finish();
		}

		@Override
		public void onUserCancelUpgradeOptionalApk() {
			act.startWorker();
		}
	}

	/** Looks for the home screen shortcut off the UI thread, then offers it or goes on. */
	static class SplashWorkerRunnable implements Runnable {
		private final SplashAct act;

		SplashWorkerRunnable(SplashAct act) {
			this.act = act;
		}

		@Override
		public void run() {
			// Runs on the worker thread; only the UI work below is posted back.
			final boolean hasShortcut = act.hasShortcut();
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A shortcut already found, or an earlier answer to the dialog, skips the
					// dialog.
					if (hasShortcut) {
						act.delayedStart();
					} else {
						act.showShortcutDialog();
					}
				}
			});
		}
	}

	/**
	 * Leaves the splash, unless it is already destroyed: the guide until the web container has
	 * been reached once (it stamps KEY_GUIDE_FIRSTTIME), the web container after that.
	 */
	static class SplashDelayRunnable implements Runnable {
		private final SplashAct act;

		SplashDelayRunnable(SplashAct act) {
			this.act = act;
		}

		@Override
		public void run() {
			// Stops here if onDestroy has already run during the 5 ms delay.
			if (!act.running) {
				return;
			}
			StorageService ss = (StorageService) SmartMobile.singleton().getServiceLocator()
					.lookupService("STORAGE_SERVICE");
			Class<?> next = ss.getProperty("KEY_GUIDE_FIRSTTIME") == null ? GuidePageActivity.class
					: MainActivity.class;
			act.startActivity(new Intent(act, next));
			// Finishing removes the splash from the back stack, so Back does not return to it.
			act.finish();
		}
	}

	/** The console's show, hide and clear broadcasts. */
	static class DebugCommandReceiver extends BroadcastReceiver {
		private final SplashAct act;

		DebugCommandReceiver(SplashAct act) {
			this.act = act;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// console is non-null here, because the receiver is registered only after the console
			// is built.
			if ("BROADCAST_ACTION_SHOW_CONSOLE".equals(intent.getAction())) {
				act.console.show();
			} else if ("BROADCAST_ACTION_HIDE_CONSOLE".equals(intent.getAction())) {
				act.console.hide();
			} else if ("BROADCAST_ACTION_CLEAR_CONSOLE".equals(intent.getAction())) {
				act.console.clear();
			}
		}
	}
}
