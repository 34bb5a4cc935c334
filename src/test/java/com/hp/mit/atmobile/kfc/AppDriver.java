/*
 * Drives the app's Android side from test code under Robolectric. AppTest's application calls
 * markThreads and bindServices before the app starts. A run then loops over startServices,
 * followStarted and answer while idleUntil idles the main looper, and after the test settle and
 * then resetStatics bring the process back to a fresh state. The STARTED controllers, the
 * before-set of threads and the singletons named in STATICS are static and shared by every run in
 * the JVM. The Cordova helpers reach the container's web view and bridge by reflection on
 * non-public fields.
 */
package com.hp.mit.atmobile.kfc;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
			{ "manager.AMapLocator", "instance" },
			{ "com.bellelor.android.superkfc.ui.HomeActivity", "containerActivity" } };

	private AppDriver() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Android's part of bindService: each bound service is created and its binder handed out. */
	public static void bindServices(Application app) {
		// Each service is built and created anew on every call. Its onBind result is registered
		// with the shadow application, so a later bindService with an intent naming that class
		// gets this binder back. The call therefore has to come before the app binds, which
		// BindingApplication does by calling it ahead of super.onCreate.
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
		// getNextStartedService takes each intent off the shadow's queue, so every start is
		// delivered once. The loop ends when the queue is empty.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Bound services are skipped because bindServices has already created their instances.
			if (!Arrays.asList(BOUND_SERVICES).contains(c)) {
				// There is one controller per class name. A second start of the same service
				// reuses the running instance and only calls onStartCommand again, as Android
				// does.
				if (!STARTED.containsKey(c.getName())) {
					STARTED.put(c.getName(), Robolectric.buildService(c, intent).create());
				}
				// Flags 0 and start id 1 are passed on every delivery, so the service never sees
				// its start id grow.
				STARTED.get(c.getName()).withIntent(intent).startCommand(0, 1);
			}
		}
	}

	/**
	 * Android's part when the process of a started service dies: the service is gone; a sticky one
	 * is created again and handed a null intent.
	 */
	public static void killService(Class<? extends Service> c, boolean sticky) {
		// The service must have been started through startServices: remove returns null for a
		// class that is not in STARTED.
		STARTED.remove(c.getName()).destroy();
		if (sticky) {
			// The new controller replaces the old one in STARTED, so later deliveries from
			// startServices reach the recreated instance.
			ServiceController<? extends Service> service = Robolectric.buildService(c).create();
			STARTED.put(c.getName(), service);
			service.get().onStartCommand(null, 0, 1);
		}
	}

	public static void resetStatics() {
		try {
			// SmartMobile is reached by name and its private flags are set back to false. The
			// singleton itself stays, but the next run's awaitServices no longer sees the previous
			// run's finished start.
			Class<?> c = Class.forName("com.hp.smartmobile.SmartMobile");
			// the services finished loading before the test (AppTest): the application's onTerminate destroys them
			Object sm = c.getMethod("singleton").invoke(null);
			for (String name : new String[] { "mIsReady", "mIsFail" }) {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(sm, false);
			}
			// Every run's awaitServices registers a listener, so the old ones are dropped here to
			// keep them from being called by the next start.
			Field listeners = c.getDeclaredField("mInitListeners");
			listeners.setAccessible(true);
			((java.util.List<?>) listeners.get(sm)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// the next run's CrashHandler installs itself again (one per sandbox class loader: no chain)
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Started services are destroyed and forgotten, so startServices creates fresh instances
		// in the next run.
		for (ServiceController<? extends Service> service : STARTED.values()) {
			service.destroy();
		}
		STARTED.clear();
		// Each named static field is set to null. A class or field that cannot be found raises
		// IllegalStateException instead of being passed over.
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

	/** The threads alive before the test: those it starts beyond them are its own. */
	private static Set<Thread> before = new HashSet<Thread>();

	/** Marks the threads alive now, before the test starts any. */
	public static void markThreads() {
		// Snapshot of every live thread, taken from the stack-trace map's keys; working() ignores
		// all of these.
		before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/**
	 * The threads of the app that the test started and that are still at work: alive, and not
	 * waiting idle for work in a thread pool or a looper. Daemon threads are the JVM's and the
	 * libraries' own; the stand-in server's are the server's.
	 */
	private static List<Thread> working() {
		List<Thread> out = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			// Threads alive at markThreads, daemon threads and threads that have ended are never
			// counted.
			if (before.contains(t) || t.isDaemon() || !t.isAlive()) {
				continue;
			}
			boolean idle = false;
			boolean server = false;
			for (StackTraceElement frame : e.getValue()) {
				// A getTask frame marks a pool worker waiting for a task, and a nativePollOnce
				// frame marks a looper waiting for a message. A frame from the HTTP server or
				// stubserver packages marks a server thread, which is never counted.
				idle |= frame.getMethodName().equals("getTask") || frame.getMethodName().equals("nativePollOnce");
				server |= frame.getClassName().startsWith("sun.net.httpserver.") || frame.getClassName().startsWith("stubserver.");
			}
			// An idle-looking thread still counts while RUNNABLE, since it may be running between
			// tasks. For example, a worker in getTask that is WAITING is skipped, but the same
			// worker in the RUNNABLE state is listed.
			if (!server && (!idle || t.getState() == Thread.State.RUNNABLE)) {
				out.add(t);
			}
		}
		return out;
	}

	/**
	 * Lets what the test left in flight end within it, so that none of it reaches the next test:
	 * the threads it started finish their work (a wait on a timer is cut short) while the main
	 * looper runs what they post; Robolectric then clears the looper.
	 */
	public static void settle() {
		List<Thread> left = Collections.emptyList();
		// The cap is 30 s. Each pass idles the main looper first, so that what the threads have
		// posted runs before they are checked again.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			left = working();
			if (left.isEmpty()) {
				return;
			}
			// Only threads in TIMED_WAITING (a sleep or a timed wait) are interrupted, which cuts
			// their timer short. Untimed waits are left alone.
			for (Thread t : left) {
				if (t.getState() == Thread.State.TIMED_WAITING) {
					t.interrupt();
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Leftover work is only reported on standard error; the test does not fail.
		System.err.println("Still at work after the test: " + left);
	}

	/**
	 * Idles the main looper until the threads the test started have no work in hand (a wait on a
	 * timer is none) and what they posted has run; false after timeoutMs.
	 */
	public static boolean awaitQuiet(long timeoutMs) {
		// The app counts as quiet when every working thread is only waiting on a timer. An empty
		// list also counts, since allMatch on an empty stream is true. The extra idle afterwards
		// runs whatever was posted after the last check, whether or not time ran out.
		boolean quiet = idleUntil(() -> working().stream().allMatch(t -> t.getState() == Thread.State.TIMED_WAITING),
				timeoutMs);
		ShadowLooper.idleMainLooper();
		return quiet;
	}

	/** Waits until the app's services have loaded (or failed to), as its launcher does before any other screen. */
	public static void awaitServices() {
		// A one-element array gives the anonymous listener a flag it can set and the lambda can
		// read.
		final boolean[] done = new boolean[1];
		SmartMobile.singleton().registerInitializationListener(new SmartMobileService.OnStatusChangeListener() {
			public void onStatusChange(com.hp.smartmobile.domain.Status status) {
			}

			public void onReady(SmartMobileService service) {
				done[0] = true;
			}

			public void onFail(Exception e) {
				done[0] = true;
			}
		});
		// Either onReady or onFail ends the wait. After 30 s the method returns anyway, because
		// idleUntil's result is ignored.
		idleUntil(() -> done[0], 30000);
	}

	/** Idles the main looper until cond holds; false after timeoutMs. */
	public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
		// The condition is checked after every idle, so a condition that is already true returns
		// after one idle. The deadline is checked after the condition, which gets a last chance
		// once time is up. With a condition that is always false and 200 ms, the method idles for
		// about 200 ms in 20 ms steps, which ProgramStartRun uses as a pause.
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
		// setup takes the activity through create, start, resume and visible before it is
		// returned.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Starts the activity the app asked for last, or returns null when it asked for none. */
	@SuppressWarnings("unchecked")
	public static Activity followStarted() {
		// The intent is taken off the shadow's queue, so each start is followed only once. An
		// intent without a component is dropped this way and gives null.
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
			// The field is read by reflection on CordovaActivity; a failure turns into
			// IllegalStateException.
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
		// The list is returned while the plugin may still answer later. Late results go through
		// the same callback and are appended to this same list.
		final List<PluginResult> results = new ArrayList<PluginResult>();
		CordovaWebView webView = appView(container);
		// The callback id is the feature name followed by the action.
		CallbackContext callback = new CallbackContext(feature + action, webView) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.add(result);
				super.sendPluginResult(result);
			}
		};
		// execute returns false when the plugin does not handle the action. The INVALID_ACTION
		// result is then added only to the list and never sent to the bridge.
		if (!webView.pluginManager.getPlugin(feature).execute(action, new JSONArray(jsonArgs), callback)) {
			results.add(new PluginResult(PluginResult.Status.INVALID_ACTION));
		}
		return results;
	}

	/** Types a line into the debug console's command line and sends it, as the keyboard's send key does. */
	public static void typeCommand(Activity activity, String line) {
		// The activity must show the debug console; ProgramStartRun checks for debug_input before
		// calling this.
		EditText input = (EditText) activity.findViewById(R.id.debug_input);
		input.setText(line);
		// Calling onEditorAction with the send action runs the field's editor-action listener as
		// the keyboard key would. The idle then runs what the listener posted.
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Starts the web container directly, the services loaded (AppTest), as SplashAct would; its
	 * controller delivers later intents (onNewIntent). The page's bridge is open (see jsMessages).
	 */
	public static ActivityController<MainActivity> startContainer(Intent intent) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// The first jsMessages call opens the bridge, so results of later plugin calls queue up
		// for polling.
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
			// While the bridge is off, the prompt that cordova.js sends at load ("gap_init:0")
			// switches it on, and this call returns "" without reading anything.
			if (!bridge.getMessageQueue().isBridgeEnabled()) {
				bridge.promptOnJsPrompt("file:", "", "gap_init:0");
				return "";
			}
			// popAndEncode takes all queued messages off the queue and encodes them. It gives null
			// when nothing is queued, which is returned as "".
			String messages = bridge.getMessageQueue().popAndEncode(false);
			return messages == null ? "" : messages;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The dialog on screen, if any. */
	public static Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing is returned, so a dismissed one is not answered
		// twice.
		return d != null && d.isShowing() ? d : null;
	}

	/** Presses a button of the alert on screen as a user would (positive or negative). */
	public static boolean answer(Dialog d, boolean positive) {
		// A null dialog or one that is not an AlertDialog is left alone, and the method gives
		// false.
		if (!(d instanceof AlertDialog)) {
			return false;
		}
		((AlertDialog) d).getButton(positive ? AlertDialog.BUTTON_POSITIVE
				: AlertDialog.BUTTON_NEGATIVE).performClick();
		// The idle runs what the button's listener posted.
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
		// A web view's last loaded URL is listed even when the view is hidden, because this check
		// comes before the visibility check.
		if (v instanceof WebView) {
			out.add("[page] " + shadowOf((WebView) v).getLastLoadedUrl());
		}
		// Invisible or gone views are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty text views are skipped. Buttons are TextViews, so their labels are listed too.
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
		// Both sizes are at least 1 because createBitmap rejects zero. A view that has not been
		// laid out yet gives a 1×1 image.
		int w = Math.max(root.getWidth(), 1);
		int h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory. A screenshot with the same name
		// overwrites the old file.
		File dir = new File("target/screenshots");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
