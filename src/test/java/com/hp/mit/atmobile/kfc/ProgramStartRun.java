/*
 * One JUnit run, configured by system properties, takes the app from its first activity as far as
 * it goes on its own. It starts the activity, then loops: it idles, delivers service starts, feeds
 * GPS fixes, answers alerts, follows new activities and types console commands. Every event pushes
 * back a 5 s quiet deadline, and the loop ends once nothing has happened for that long or 120 s
 * have passed. It then prints the screen's texts and a screenshot path. With start.wait it keeps
 * the web container running through push, which fires alarms and taps notifications.
 */
package com.hp.mit.atmobile.kfc;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Toast;

import com.hp.smartmobile.SmartMobile;

import java.util.LinkedList;

import com.bellelor.kfcmos3.MainActivity;
import com.bellelor.kfcmos3.push.Mos3PushReceiver;

/**
 * The program's run on Robolectric, as the start command drives it: the launcher (or the
 * activity named by start.activity, with start.option as its "option" extra), then every
 * activity it starts; alerts are answered with start.answer (yes/no); start.location ("lat,lng")
 * is the device's location fix (its last known one, and the one its GPS gives the updates the app asks for); start.user logs that user in first. Not a test: ProgramStart runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStartRun extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		// The launcher activity is the default; only that activity gets the MAIN action and
		// LAUNCHER category that a home screen sends.
		String name = System.getProperty("start.activity", "com.bellelor.kfcmos3.SplashAct");
		Intent intent = new Intent(AppDriver.app(), Class.forName(name));
		if (name.endsWith("kfcmos3.SplashAct")) {
			intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		String option = System.getProperty("start.option");
		if (option != null && option.length() > 0) {
			intent.putExtra("option", option);
		}
		// Any value other than "no", including no value at all, answers alerts with yes.
		boolean yes = !"no".equals(System.getProperty("start.answer"));
		String fix = System.getProperty("start.location", "");
		ShadowLocationManager gps = shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE));
		// A fix without a comma is ignored both here and in the loop.
		if (fix.contains(",")) {
			gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(fix));
		}
		// start.user: a user of the stand-in server, kept as a log in keeps it (the other version's AuthApi).
		String user = System.getProperty("start.user", "");
		if (user.length() > 0) {
			// A bare Activity is set up only to pass a context to the request. The run then waits
			// up to 20 s for the user to be present.
			manager.AuthApi.getInstance().requestUserDetail(Robolectric.buildActivity(Activity.class).setup().get(), user, null);
			AppDriver.idleUntil(() -> manager.AuthApi.getInstance().getUser(AppDriver.app()) != null, 20000);
		}
		// Debug mode: the settings' flag, set on the running settings before the launcher starts;
		// start.commands (separated by ';') are then typed into the console one after another.
		if (Boolean.getBoolean("start.debug")) {
			// The flag is set before the launcher starts, so the app's settings already have it
			// when the first screen runs.
			SmartMobile.singleton().getSmartMobileSettings().setDebugMode(true);
		}
		LinkedList<String> commands = new LinkedList<String>();
		// Entries that are empty or blank are dropped; "a; ;b" gives a and b.
		for (String c : System.getProperty("start.commands", "").split(";")) {
			if (c.trim().length() > 0) {
				commands.add(c.trim());
			}
		}
		Activity current = AppDriver.start((Class<Activity>) Class.forName(name), intent);
		System.out.println("Started " + name);
		// quiet is reset 5 s ahead on every event; end is a hard cap of 120 s.
		long quiet = System.currentTimeMillis() + 5000;
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < quiet && System.currentTimeMillis() < end) {
			// The condition is never true, so this only idles the main looper for about 200 ms.
			AppDriver.idleUntil(() -> false, 200);
			AppDriver.startServices();
			// the device's GPS: the fix goes to the location updates the app has asked for
			if (fix.contains(",") && !gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()) {
				gps.simulateLocation(location(fix));
				System.out.println("Location fix: " + fix);
				quiet = System.currentTimeMillis() + 5000;
			}
			Dialog d = AppDriver.shownDialog();
			if (d instanceof AlertDialog) {
				System.out.println("Dialog: " + shadowOf((AlertDialog) d).getTitle() + " "
						+ shadowOf((AlertDialog) d).getMessage() + " -> " + (yes ? "yes" : "no"));
				AppDriver.answer(d, yes);
				quiet = System.currentTimeMillis() + 5000;
			}
			Activity next = AppDriver.followStarted();
			if (next != null) {
				current = next;
				System.out.println("Started " + next.getClass().getName());
				quiet = System.currentTimeMillis() + 5000;
			}
			// A command is typed only after 2 s without events (quiet minus 3000 has passed) and
			// only on a screen that shows the console. After an event at time t, typing is allowed
			// from t+2000.
			if (!commands.isEmpty() && System.currentTimeMillis() > quiet - 3000
					&& current.findViewById(R.id.debug_input) != null) {
				Toast before = ShadowToast.getLatestToast();
				String line = commands.poll();
				System.out.println("Typed: " + line);
				AppDriver.typeCommand(current, line);
				// The latest toast is compared by identity to tell whether typing produced a new
				// one.
				if (ShadowToast.getLatestToast() != before) {
					System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
				}
				quiet = System.currentTimeMillis() + 5000;
			}
		}
		System.out.println("Activity reached: " + current.getClass().getName()
				+ (current.isFinishing() ? " (finishing)" : ""));
		for (String text : AppDriver.texts(current.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		System.out.println("Screenshot: " + AppDriver.screenshot(current.getWindow().getDecorView(),
				current.getClass().getSimpleName()).getAbsolutePath());
		// start.wait is given in seconds. The push phase runs only when the screen reached is the
		// web container.
		long wait = Long.getLong("start.wait", 0) * 1000;
		if (wait > 0 && current instanceof MainActivity) {
			push((MainActivity) current, wait);
		}
	}

	/** A GPS fix at "lat,lng", taken now. */
	private static android.location.Location location(String fix) {
		// The fix must be "lat,lng" with two numbers; other text makes parseDouble or the index
		// throw.
		android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(fix.split(",")[0]));
		location.setLongitude(Double.parseDouble(fix.split(",")[1]));
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Runs the web container for a while as the device would: the page reports itself ready (as
	 * its script does), time passes, the app's alarms fire (when due; waits over 30 s, such as the
	 * push schedule's hours, are cut to 5 s), each notification is printed and tapped, and the events that reach
	 * the web app are printed.
	 */
	private void push(MainActivity main, long wait) throws Exception {
		// The page would report itself ready through this plugin action; it is called here
		// directly.
		AppDriver.exec(main, "AppInfo", "setAppReady", "[]");
		System.out.println("Running " + wait / 1000 + " s more for push messages");
		// With start.brokerLog unset, the path is empty and isRegularFile stays false, so the
		// subscription is never reported.
		Path brokerLog = Paths.get(System.getProperty("start.brokerLog", ""));
		boolean subscribed = false;
		AlarmManager alarmManager = (AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Map<ShadowAlarmManager.ScheduledAlarm, Long> seen = new HashMap<>();
		Set<Notification> tapped = new HashSet<>();
		String url = shadowOf(AppDriver.appView(main)).getLastLoadedUrl();
		long end = System.currentTimeMillis() + wait;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			AppDriver.startServices();
			// The broker log is read again on every pass until the app's subscription shows up in
			// it; after that it is not read any more.
			if (!subscribed && Files.isRegularFile(brokerLog) && new String(Files.readAllBytes(brokerLog)).contains(" 0 KFC")) {
				// from now on the broker keeps the app's messages between its connections
				subscribed = true;
				System.out.println("Push subscribed; publish e.g.: mosquitto_pub -p " + Integer.getInteger("push.port", 18830)
						+ " -t KFC -m '{\"messageId\":\"1\",\"messageType\":\"0\",\"content\":\"Hello\"}'");
			}
			long now = System.currentTimeMillis();
			for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
				// seen keeps the time each alarm was first noticed. An alarm fires when it is due,
				// or when it is set more than 30 s past that time and 5 s have gone by. An alarm
				// first seen at t for t+3600000 fires at about t+5000.
				long first = seen.computeIfAbsent(a, k -> now);
				if (a.getTriggerAtMs() <= now || (a.getTriggerAtMs() - first > 30000 && now - first > 5000)) {
					shadowOf(alarmManager).fireAlarm(a);
				}
			}
			for (Notification n : shadowOf(notifications).getAllNotifications()) {
				// add returns false for notifications already handled, so each one is printed and
				// tapped only once.
				if (tapped.add(n)) {
					System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
							+ n.extras.getString(Notification.EXTRA_TEXT) + " -> tap");
					// Android hands the tap's broadcast to a new instance of the app's receiver
					new Mos3PushReceiver().onReceive(AppDriver.app(), shadowOf(n.contentIntent).getSavedIntent());
				}
			}
			Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				// opened over the web container, in its task
				ActivityController<?> c = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next);
				// The activity is marked as not the task root before setup, so it runs as it would
				// over the web container.
				shadowOf(c.get()).setIsTaskRoot(false);
				c.setup();
				System.out.println("Started " + next.getComponent().getClassName());
			}
			String page = shadowOf(AppDriver.appView(main)).getLastLoadedUrl();
			// A load is printed only when the URL differs from the last one printed.
			if (!page.equals(url)) {
				url = page;
				System.out.println("Web view loads: " + page);
			}
		}
	}
}
