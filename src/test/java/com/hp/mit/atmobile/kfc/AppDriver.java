package com.hp.mit.atmobile.kfc;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bellelor.kfcmos3.MainActivity;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.SmartMobileService;

/**
 * Runs the app on Robolectric as Android would: hands the bound services to bindService, idles
 * the main looper while background threads work, follows the activities the app starts, answers
 * dialogs, and reads what is on screen. Used by the tests and by the start (ProgramStart).
 */
public final class AppDriver {

	/** The services that the Mos3* wrappers bind at start; Robolectric does not create them. */
	@SuppressWarnings("unchecked")
	private static final Class<? extends Service>[] BOUND_SERVICES = new Class[] {
			com.bellelor.kfcmos3.service.LogService.class,
			com.bellelor.kfcmos3.service.MobiletService.class,
			com.bellelor.kfcmos3.service.OtherService.class,
			com.bellelor.kfcmos3.service.UsageProfileService.class,
			org.eclipse.paho.android.service.MqttService.class };

	/** The started services Android created, by class name (one instance each). */
	private static final Map<String, ServiceController<? extends Service>> STARTED = new HashMap<>();

	/**
	 * Singletons that live as long as the process: cleared between runs in one JVM, once the
	 * services have loaded. SmartMobile stays (the application's onTerminate still uses it) but
	 * forgets its start.
	 */
	private static final String[][] STATICS = {
			{ "com.bellelor.kfcmos3.AppProps", "instance" },
			{ "com.bellelor.kfcmos3.AsynLogUser", "instance" },
			{ "com.bellelor.kfcmos3.IntentTaskDispatcher", "instance" },
			{ "activitystack.ActivityStack", "instance" },
			{ "manager.AuthApi", "instance" },
			{ "manager.AMapLocator", "instance" } };

	private AppDriver() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Android's part of bindService: each bound service is created and its binder handed out. */
	public static void bindServices(Application app) {
		for (Class<? extends Service> c : BOUND_SERVICES) {
			Intent intent = new Intent(app, c);
			IBinder binder = Robolectric.buildService(c, intent).create().get().onBind(intent);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, c), binder);
		}
	}

	/**
	 * Android's part of startService: each intent the app started goes to onStartCommand of its
	 * service, created on its first start (the bound services are left to bindServices).
	 */
	@SuppressWarnings("unchecked")
	public static void startServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (!Arrays.asList(BOUND_SERVICES).contains(c)) {
				if (!STARTED.containsKey(c.getName())) {
					STARTED.put(c.getName(), Robolectric.buildService(c, intent).create());
				}
				STARTED.get(c.getName()).withIntent(intent).startCommand(0, 1);
			}
		}
	}

	/**
	 * Android's part when the process of a started service dies: the service is gone; a sticky one
	 * is created again and handed a null intent.
	 */
	public static void killService(Class<? extends Service> c, boolean sticky) {
		STARTED.remove(c.getName()).destroy();
		if (sticky) {
			ServiceController<? extends Service> service = Robolectric.buildService(c).create();
			STARTED.put(c.getName(), service);
			service.get().onStartCommand(null, 0, 1);
		}
	}

	public static void resetStatics() {
		try {
			Class<?> c = Class.forName("com.hp.smartmobile.SmartMobile");
			final Object sm = c.getMethod("singleton").invoke(null);
			final Field ready = c.getDeclaredField("mIsReady");
			ready.setAccessible(true);
			// the services finish loading first: the application's onTerminate destroys them
			idleUntil(() -> {
				try {
					return ready.getBoolean(sm);
				} catch (IllegalAccessException e) {
					return true;
				}
			}, 30000);
			for (String name : new String[] { "mIsReady", "mIsFail" }) {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(sm, false);
			}
			Field listeners = c.getDeclaredField("mInitListeners");
			listeners.setAccessible(true);
			((java.util.List<?>) listeners.get(sm)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// the next run's CrashHandler installs itself again (one per sandbox class loader: no chain)
		Thread.setDefaultUncaughtExceptionHandler(null);
		for (ServiceController<? extends Service> service : STARTED.values()) {
			service.destroy();
		}
		STARTED.clear();
		for (String[] s : STATICS) {
			try {
				Field f = Class.forName(s[0]).getDeclaredField(s[1]);
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Idles the main looper until cond holds; false after timeoutMs. */
	public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Starts the activity the app asked for last, or returns null when it asked for none. */
	@SuppressWarnings("unchecked")
	public static Activity followStarted() {
		Intent next = shadowOf(app()).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			return null;
		}
		try {
			return start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The web view of a running Cordova container. */
	public static CordovaWebView appView(CordovaActivity container) {
		try {
			Field f = CordovaActivity.class.getDeclaredField("appView");
			f.setAccessible(true);
			return (CordovaWebView) f.get(container);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs a plugin action as cordova.js would: the feature named in config.xml, through the
	 * container's plugin manager. The results the plugin sends are added to the returned list
	 * (and go on to the bridge as usual); idle the looper to wait for late ones.
	 */
	public static List<PluginResult> exec(CordovaActivity container, String feature, String action,
			String jsonArgs) throws Exception {
		final List<PluginResult> results = new ArrayList<PluginResult>();
		CordovaWebView webView = appView(container);
		CallbackContext callback = new CallbackContext(feature + action, webView) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.add(result);
				super.sendPluginResult(result);
			}
		};
		if (!webView.pluginManager.getPlugin(feature).execute(action, new JSONArray(jsonArgs), callback)) {
			results.add(new PluginResult(PluginResult.Status.INVALID_ACTION));
		}
		return results;
	}

	/** Types a line into the debug console's command line and sends it, as the keyboard's send key does. */
	public static void typeCommand(Activity activity, String line) {
		EditText input = (EditText) activity.findViewById(R.id.debug_input);
		input.setText(line);
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Starts the web container directly once the services have loaded, as SplashAct would; its
	 * controller delivers later intents (onNewIntent). The page's bridge is open (see jsMessages).
	 */
	public static ActivityController<MainActivity> startContainer(Intent intent) {
		final boolean[] ready = new boolean[1];
		SmartMobile.singleton().registerInitializationListener(new SmartMobileService.OnStatusChangeListener() {
			public void onStatusChange(com.hp.smartmobile.domain.Status status) {
			}

			public void onReady(SmartMobileService service) {
				ready[0] = true;
			}

			public void onFail(Exception e) {
			}
		});
		idleUntil(() -> ready[0], 30000);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		jsMessages(c.get());
		return c;
	}

	/**
	 * What the page receives over the native-to-JS bridge, read as cordova.js does (polling mode):
	 * the first call opens the bridge as cordova.js does at load; later calls return the messages
	 * queued since (plugin results, and JavaScript sent with sendJavascript), or "".
	 */
	public static String jsMessages(CordovaActivity container) {
		try {
			Field f = CordovaWebView.class.getDeclaredField("bridge");
			f.setAccessible(true);
			CordovaBridge bridge = (CordovaBridge) f.get(appView(container));
			if (!bridge.getMessageQueue().isBridgeEnabled()) {
				bridge.promptOnJsPrompt("file:", "", "gap_init:0");
				return "";
			}
			String messages = bridge.getMessageQueue().popAndEncode(false);
			return messages == null ? "" : messages;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The dialog on screen, if any. */
	public static Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Presses a button of the alert on screen as a user would (positive or negative). */
	public static boolean answer(Dialog d, boolean positive) {
		if (!(d instanceof AlertDialog)) {
			return false;
		}
		((AlertDialog) d).getButton(positive ? AlertDialog.BUTTON_POSITIVE
				: AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		return true;
	}

	/** The visible texts of a view tree, and the page a web view shows. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v instanceof WebView) {
			out.add("[page] " + shadowOf((WebView) v).getLastLoadedUrl());
		}
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Draws the view tree into target/screenshots/name.png (needs GraphicsMode NATIVE). */
	public static File screenshot(View root, String name) throws java.io.IOException {
		int w = Math.max(root.getWidth(), 1);
		int h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
