/*
 * Exercises the app's MQTT push end to end under Robolectric. Each test starts a local stub HTTP
 * server, and most also start an MqttBroker on PORT, launch the splash-to-main flow, start the
 * app's services and fire the push service's alarms by hand. Results are read from the broker's
 * log text, counted with count, and from the shadowed alarm and notification managers. Messages
 * are sent as JSON by a separate paho client; the notification each one produces is checked, or
 * tapped through the push receiver and the transparent dialog. The broker must be up before the
 * start alarm fires, and awaitDisconnected must finish before a new connection reuses the same
 * client id.
 */
package com.bellelor.kfcmos3.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.bellelor.kfcmos3.MainActivity;
import com.bellelor.kfcmos3.SplashAct;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.mit.atmobile.kfc.MqttBroker;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.push.SmartMobilePushAlertDlg;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.IStorageManager;
import com.hp.smartmobile.service.impl.MqttPushService;
import com.hp.smartmobile.service.impl.SmartMobilePushService;

import stubserver.StubServer;

/** MQTT push: Debian's broker and the stand-in server (pulled messages) run beside the app. */
public class PushTest extends AppTest {

	/**
	 * The app's stored server URI is asserted against this port, so the broker and the app must
	 * agree on it; the push.port system property can override it.
	 */
	private static final int PORT = Integer.getInteger("push.port", 18830);
	/**
	 * One hour in milliseconds (3,600,000), the unit used for alarm windows and scheduler delays.
	 */
	private static final long HOUR = 3600 * 1000;
	/** The ends of the push service's alarm actions: scheduled start, reconnect and stop, retry on loss. */
	private static final String START = "startWake", RECONNECT = "reconnectWake", STOP = "stopWake",
			RETRY = "AlarmRestarter.wake";
	/**
	 * Only the tests that need a broker create one, so it stays null otherwise and stopServers
	 * checks it.
	 */
	private MqttBroker broker;
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// Copies the stub data into a fresh temporary folder, so no test sees another test's
		// changes; the port comes from stub.server.port and defaults to 18080.
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"), Files.createTempDirectory("data")),
				Integer.getInteger("stub.server.port", 18080), "/kfc").start();
	}

	@After
	public void stopServers() throws Exception {
		// A failed start in startServer leaves server null, so the check keeps teardown from
		// throwing over it.
		if (server != null) {
			server.stop();
		}
		if (broker != null) {
			broker.stop();
		}
	}

	@Test
	public void connectsWithItsSettingsOnScheduleAndAfterARestart() throws Exception {
		broker = new MqttBroker(PORT);
		// The expected client id is a prefix plus the device id, read from the resource service
		// before the app launches.
		String client = "kfc_" + ((IResourceManager) lookup("RESOURCE_SERVICE")).getContainerInfo().getDeviceId();
		launch();
		AppDriver.startServices();
		IStorageManager storage = (IStorageManager) lookup("STORAGE_SERVICE");
		// Startup must already have written these push settings to storage, before any alarm
		// fires.
		assertEquals(client, storage.getProperty("MQTT_PUSH_CLIENT_ID"));
		assertEquals("tcp://127.0.0.1:" + PORT, storage.getProperty("MQTT_PUSH_SERVER_URI"));
		assertEquals("KFC", storage.getProperty("MQTT_PUSH_TOPICS"));

		fireAlarm(START, 0, 24 * HOUR); // the start, in the day's window
		awaitConnected(1);
		// Exactly one broker log line with these connection details shows that the first connect
		// used the stored settings.
		assertEquals(1, count("as " + client + " (p2, c0, k120, u'submessage')"));
		fireAlarm(STOP, 15000, 15000); // connected for 15 s
		awaitDisconnected(1, client);
		fireAlarm(RECONNECT, HOUR, 4 * HOUR); // reconnects 1 to 4 hours later
		awaitConnected(2);

		AppDriver.killService(MqttPushService.class, true); // sticky: restarted with no intent
		awaitDisconnected(2, client);
		fireAlarm(START, 0, 24 * HOUR);
		awaitConnected(3);
		AppDriver.killService(MqttPushService.class, false); // the device restarts
		awaitDisconnected(3, client);
		// Idling the main looper delivers the boot broadcast to the app's receivers before the
		// services start again.
		AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		AppDriver.startServices();
		fireAlarm(START, 0, 24 * HOUR);
		// The fourth subscription line in the broker log is enough here; no STOP alarm is awaited
		// after this start.
		awaitLog(4, client + " 0 KFC");
	}

	@Test
	public void textMessageIsNotifiedWithTheAppsTitle() throws Exception {
		connect();
		// Type "0" is a text message, so the notification text is the content itself.
		publish("{\"messageId\":\"t1\",\"pushDate\":0,\"messageType\":\"0\",\"content\":\"Hello\"}");
		Notification n = awaitNotification();
		assertEquals("KFC", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void pullMessageIsNotifiedWithThePulledContentAndNotWhenThePullFails() throws Exception {
		connect();
		// Type "1" has empty content and its text is pulled from the stub server by id; m9 has no
		// entry there, so only m1 may notify.
		publish("{\"messageId\":\"m9\",\"messageType\":\"1\",\"content\":\"\"}"); // unknown to the server
		publish("{\"messageId\":\"m1\",\"messageType\":\"1\",\"content\":\"\"}");
		awaitNotification();
		assertEquals(1, notifications().size());
		assertEquals("Your order is ready at the counter.",
				notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void richMessageIsNotifiedWithItsNoteAndCarriesItsUrl() throws Exception {
		connect();
		// For type "2" the content is a URL: the notification shows a fixed note, and the tap
		// intent carries the title and the URL.
		publish("{\"messageId\":\"r1\",\"messageType\":\"2\",\"content\":\"http://127.0.0.1/news.html\"}");
		Notification n = awaitNotification();
		assertEquals("Tap to read more", n.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("KFC news", tap.getStringExtra("PUSH_KEY_TITLE"));
		assertEquals("http://127.0.0.1/news.html", tap.getStringExtra("PUSH_KEY_MESSAGE"));
	}

	/** Tapped while the web app runs, the event fires at once; tapped with the app closed, once it is ready. */
	@Test
	public void tappedMessageReachesTheWebApp() throws Exception {
		ActivityController<MainActivity> main = connect();
		// Marks the web app ready, so a tapped message fires its event at once instead of waiting.
		AppDriver.exec(main.get(), "AppInfo", "setAppReady", "[]");
		publish("{\"messageId\":\"t1\",\"messageType\":\"0\",\"content\":\"Hello again\"}");
		tap(awaitNotification(), false);
		assertTrue(lastUrl(main.get()), lastUrl(main.get()).contains(
				"fireDocumentEvent(\"REMOTE_PUSH\", {emapContent:{prompted: true, data:\"Hello again\"}})"));
		// Handling the tap also removes the notification.
		assertEquals(0, notifications().size());

		// With the activity destroyed, the next tap has to start the app through the splash
		// screen.
		main.pause().stop().destroy(); // the user closes the app
		publish("{\"messageId\":\"t2\",\"messageType\":\"0\",\"content\":\"Later\"}");
		tap(awaitNotification(), true);
		AppDriver.followStarted(); // the splash screen
		MainActivity again = launchFollowing().get();
		AppDriver.exec(again, "AppInfo", "setAppReady", "[]");
		ShadowLooper.idleMainLooper();
		assertTrue(lastUrl(again), lastUrl(again).contains("{emapContent:{prompted: false, data:\"Later\"}}"));
	}

	@Test
	public void alertDialogShowsTheMessageAndOpensARichMessagesUrl() {
		Intent intent = new Intent(AppDriver.app(), SmartMobilePushAlertDlg.class)
				.putExtra("PUSH_KEY_TITLE", "KFC news").putExtra("PUSH_KEY_ALERT", "Tap to read more")
				.putExtra("PUSH_KEY_MESSAGE", "http://127.0.0.1/news.html")
				.putExtra("PUSH_KEY_TAG", "t").putExtra("PUSH_KEY_NOTI_ID", 7);
		// This intent carries a URL as its message, so dealNow should open it in a viewer.
		Activity dlg = AppDriver.start(SmartMobilePushAlertDlg.class, intent);
		List<String> texts = AppDriver.texts(dlg.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("KFC news") && texts.contains("Tap to read more"));
		((Button) dlg.findViewById(R.id.dealNow)).performClick();
		Intent view = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/news.html", view.getDataString());
		assertTrue(dlg.isFinishing());

		// The same extras with plain text as the message: dealNow only closes the dialog and
		// starts nothing.
		Activity text = AppDriver.start(SmartMobilePushAlertDlg.class, intent.putExtra("PUSH_KEY_MESSAGE", "Hello"));
		((Button) text.findViewById(R.id.dealNow)).performClick();
		assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
		assertTrue(text.isFinishing());
	}

	/** Only the last handled id is kept: a repeat of it is dropped, an older one is handled again. */
	@Test
	public void repeatedMessageIdIsDropped() {
		SmartMobilePushService push = (SmartMobilePushService) lookup("PUSH_SERVICE");
		AppDriver.idleUntil(() -> push.getPushMessenger() != null, 10000);
		// Trace: d1 is handled; the second d1 repeats the last id and is dropped; d2 is handled;
		// d1 differs from the last id (d2), so it is handled again, giving 3 notifications.
		for (String id : new String[] { "d1", "d1", "d2", "d1" }) {
			push.getPushMessenger().dispatch("{\"messageId\":\"" + id + "\",\"messageType\":\"0\",\"content\":\"" + id + "\"}");
			// pushes come in their own milliseconds: a notification's id is the time it is shown
			long shown = System.currentTimeMillis();
			while (System.currentTimeMillis() == shown) {
				Thread.yield();
			}
		}
		assertEquals(3, notifications().size());
	}

	/** Starts between 9:00 and 22:00 (10:00 in the morning), up to 3 hours late; reconnects 1 to 4 hours later. */
	@Test
	public void scheduleKeepsConnectionsInTheDaysWindow() {
		Mos3PushSchedulerStrategy strategy = new Mos3PushSchedulerStrategy();
		TimeZone zone = TimeZone.getDefault();
		// assertStartDelay changes the default time zone, so finally restores it even when an
		// assertion fails.
		try {
			// Noon lies inside the window, so target -1 expects a start within 3 hours of now.
			assertStartDelay(12, -1, strategy);
			// 7:00 is before the window, so the start waits for the next 10:00.
			assertStartDelay(7, 10, strategy);
			// 23:00 is after the window, so the start waits for 9:00 the next day.
			assertStartDelay(23, 9, strategy);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertBetween(HOUR, 4 * HOUR, strategy.onCalculateReconnectDelay());
		// The 15 s alive time is the delay the STOP alarm in the first test is checked against.
		assertEquals(15000, strategy.onCalculateConnentionAliveTime());
	}

	@Test
	public void lostOrFailedConnectionIsRetriedByAlarm() throws Exception {
		launch(); // no broker yet: the first connect fails
		AppDriver.startServices();
		fireAlarm(START, 0, 24 * HOUR);
		// With no broker, the failed connect books a RETRY alarm, and the test waits until it is
		// scheduled.
		AppDriver.idleUntil(() -> nextAlarm(RETRY) != null, 10000);
		broker = new MqttBroker(PORT);
		// The first retry is booked exactly 60 s ahead.
		fireAlarm(RETRY, 60000, 60000);
		// The retry also sleeps on the service thread; interrupting that sleep lets it connect at
		// once.
		skipRetryWait();
		awaitConnected(1); // subscribed and registered before the connection is lost
		broker.stop(); // the connection is lost
		AppDriver.idleUntil(() -> nextAlarm(RETRY) != null, 10000);
		broker = new MqttBroker(PORT);
		fireAlarm(RETRY, 0, 60000); // the average of the retry delays so far
		skipRetryWait();
		awaitLog(1, " 0 KFC");
	}

	/** Stored settings with a user name and no password (a start may leave it out) connect without one. */
	@Test
	public void userNameWithoutPasswordConnects() throws Exception {
		broker = new MqttBroker(PORT);
		launch();
		AppDriver.startServices();
		((IStorageManager) lookup("STORAGE_SERVICE")).setProperty("MQTT_PUSH_PASSWORD", null);
		AppDriver.killService(MqttPushService.class, true); // restarted with the stored settings
		fireAlarm(START, 0, 24 * HOUR);
		awaitConnected(1);
	}

	/** Push turned off while no push service runs: the one created for the stop turns it off, its settings kept. */
	@Test
	public void stopReachesANewService() throws Exception {
		launch();
		AppDriver.startServices();
		// With false the service is not restarted, so no push service runs when the stop is sent.
		AppDriver.killService(MqttPushService.class, false);
		MqttPushService.stopPush(AppDriver.app());
		AppDriver.startServices();
		IStorageManager storage = (IStorageManager) lookup("STORAGE_SERVICE");
		// The stop is stored as the string "false" while the topics stay as they were.
		assertEquals("false", storage.getProperty("MQTT_PUSH_IS_ON"));
		assertEquals("KFC", storage.getProperty("MQTT_PUSH_TOPICS"));
	}

	// --- helpers

	private static Object lookup(String name) {
		// Returns the service registered under the name as a plain Object, which callers cast.
		return SmartMobile.singleton().getServiceLocator().lookupService(name);
	}

	/** The launcher to the web container, push started on the way. */
	private static ActivityController<MainActivity> launch() {
		// Starts the splash screen with a launcher intent, the way a home screen tap would.
		AppDriver.start(SplashAct.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		return launchFollowing();
	}

	private static ActivityController<MainActivity> launchFollowing() {
		// The splash either shows a dialog or starts the next activity; this waits up to 30 s for
		// either one.
		AppDriver.idleUntil(() -> AppDriver.shownDialog() != null || shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 30000);
		if (AppDriver.shownDialog() != null) {
			// Answering false dismisses the dialog so the flow goes on to the main activity.
			AppDriver.answer(AppDriver.shownDialog(), false);
		}
		// getNextStartedActivity takes the splash's intent off the queue, then builds and fully
		// sets up MainActivity from it.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(AppDriver.app()).getNextStartedActivity()).setup();
	}

	/** Launched, push started and subscribed. */
	private ActivityController<MainActivity> connect() throws Exception {
		broker = new MqttBroker(PORT);
		ActivityController<MainActivity> main = launch();
		AppDriver.startServices();
		fireAlarm(START, 0, 24 * HOUR);
		awaitConnected(1);
		return main;
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The push service's next alarm of one kind (its action's end). */
	private static ShadowAlarmManager.ScheduledAlarm nextAlarm(String kind) {
		// Matches on the end of the PendingIntent's action, so the action's prefix does not
		// matter; returns null when none is booked.
		return alarms().getScheduledAlarms().stream()
				.filter(a -> shadowOf(a.operation).getSavedIntent().getAction().endsWith(kind)).findFirst().orElse(null);
	}

	/** Fires the push service's next alarm of one kind, set to go off between min and max ms from now. */
	private static void fireAlarm(String kind, long min, long max) {
		AppDriver.idleUntil(() -> nextAlarm(kind) != null, 10000);
		ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm(kind);
		// Milliseconds left until the alarm would go off on its own.
		long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
		// The lower bound allows 2 s of slack for time passed since booking; for example, STOP
		// seen 14000 ms out passes 14000 > 13000, and max is inclusive.
		assertTrue(in + " ms", in > min - 2000 && in <= max);
		alarms().fireAlarm(alarm);
		// Firing only sends the PendingIntent, so idling the main looper is needed to run the
		// receiver or service it targets.
		ShadowLooper.idleMainLooper();
	}

	/** The service thread waits 30 s before a retry: the test does not. */
	private static void skipRetryWait() {
		// Polls all threads for one named MqttPushService whose top frame is sleep, interrupts it
		// and returns true; it gives up after 30 s.
		AppDriver.idleUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> {
			boolean sleeping = e.getKey().getName().equals("MqttPushService") && e.getValue().length > 0
					&& e.getValue()[0].getMethodName().equals("sleep");
			if (sleeping) {
				e.getKey().interrupt();
			}
			return sleeping;
		}), 30000);
	}

	private void awaitLog(int times, String line) throws Exception {
		// The whole broker log becomes the failure message, so a timeout shows what the broker
		// saw.
		assertTrue(broker.log(), AppDriver.idleUntil(() -> count(line) >= times, 30000));
	}

	/** The broker has the client subscribed, and the app counts itself connected: it books its disconnect. */
	private void awaitConnected(int times) throws Exception {
		// Connected means the broker logged the subscription and the app has booked its STOP
		// alarm.
		awaitLog(times, " 0 KFC");
		assertTrue(AppDriver.idleUntil(() -> nextAlarm(STOP) != null, 10000));
	}

	/**
	 * The broker saw the client go; paho's report of it reaches the app a moment later (the test
	 * waits for it: a new connection under the same client id would take the report as its own).
	 */
	private void awaitDisconnected(int times, String client) throws Exception {
		awaitLog(times, "Client " + client + " disconnected");
		// The app must go quiet before the test goes on, so paho's late report is handled first.
		assertTrue(AppDriver.awaitQuiet(10000));
	}

	private int count(String line) {
		try {
			// A limit of -1 keeps trailing empty parts, so n matches always give n+1 parts; for
			// example, "a X b X" split on X gives 3 parts, which counts 2. quote makes characters
			// such as parentheses literal.
			return broker.log().split(java.util.regex.Pattern.quote(line), -1).length - 1;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void publish(String message) throws Exception {
		// Uses its own client id, different from the app's, and in-memory persistence, so nothing
		// is written to disk.
		MqttClient client = new MqttClient("tcp://127.0.0.1:" + PORT, "publisher", new MemoryPersistence());
		client.connect();
		// Sends to the app's topic at QoS 0 without retain, so only a client subscribed at that
		// moment gets it.
		client.publish("KFC", message.getBytes(StandardCharsets.UTF_8), 0, false);
		client.disconnect();
		client.close();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private static Notification awaitNotification() {
		assertTrue(AppDriver.idleUntil(() -> notifications().size() > 0, 10000));
		// Returns the last notification in the list, the one posted most recently.
		return notifications().get(notifications().size() - 1);
	}

	/**
	 * The user taps the notification. Android hands its broadcast to a new instance of the manifest
	 * receiver; the activity that opens lies over the app's, or starts its task.
	 */
	private static void tap(Notification n, boolean appClosed) throws Exception {
		// Hands the notification's saved intent straight to a new receiver instance, because the
		// shadow does not send it.
		new Mos3PushReceiver().onReceive(AppDriver.app(), shadowOf(n.contentIntent).getSavedIntent());
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 10000);
		Intent dialog = shadowOf(AppDriver.app()).getNextStartedActivity();
		ActivityController<Mos3PushTransparentDialog> c = Robolectric.buildActivity(Mos3PushTransparentDialog.class, dialog);
		// Task root true makes the dialog act as though it opened its own task with the app
		// closed.
		shadowOf(c.get()).setIsTaskRoot(appClosed);
		c.setup();
		// Runs the main looper one second ahead, so that posts delayed up to that long run.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	private static String lastUrl(MainActivity main) {
		// Events fired into the web view show up as the last URL it loaded.
		return shadowOf(AppDriver.appView(main)).getLastLoadedUrl();
	}

	/** At local hour (a zone chosen for it), the start comes within 3 hours of now or of the next target:00. */
	private static void assertStartDelay(int hour, int target, Mos3PushSchedulerStrategy strategy) {
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks a UTC offset between -12 and +11 that makes local time equal hour; for example,
		// hour 7 at UTC 20 gives ((-13 % 24) + 36) % 24 - 12 = 11, so GMT+11.
		int offset = ((hour - utcHour) % 24 + 36) % 24 - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
		long delay = strategy.onCalculateStartDelay();
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		// Target -1 leaves c at now, so the expected window becomes 0 to 3 hours.
		if (target >= 0) {
			c.set(Calendar.HOUR_OF_DAY, target);
			c.set(Calendar.MINUTE, 0);
			// Once today's target hour has passed, the next one is tomorrow.
			if (c.getTimeInMillis() < now) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		assertBetween(c.getTimeInMillis() - now, c.getTimeInMillis() - now + 3 * HOUR, delay);
	}

	private static void assertBetween(long min, long max, long value) {
		// Accepts values up to a minute below min, for clock drift; max is exclusive.
		assertTrue(min + " <= " + value + " < " + max, value >= min - 60000 && value < max);
	}
}
