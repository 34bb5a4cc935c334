/*
 * Runs the AppInfo, Sys, YumFileTransfer, PhoneService and WebTrendPlugin actions in the
 * MainActivity reached from the launcher, with the StubServer up, and checks the JSON results they
 * send back. Services such as APP_SERVICE, RESOURCE_SERVICE and MEDIA_SERVICE are looked up by
 * name to compare results with what the app holds. The download test also points the server port
 * at a local socket that never finishes its body, to exercise a cancel, a duplicate id and a
 * missing download path.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.service.IAppManager;
import com.hp.smartmobile.service.IMediaService;
import com.hp.smartmobile.service.IResourceManager;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

/** This version's plugins that answer without a screen of their own, run as cordova.js runs them. */
public class PluginsTest extends ContainerTest {

	/**
	 * Returns the bare Object from the service locator; each caller casts it to the interface it
	 * needs.
	 */
	private static Object service(String name) {
		return SmartMobile.singleton().getServiceLocator().lookupService(name);
	}

	@Test
	public void appInfoDescribesTheInstalledWebApp() throws Exception {
		App app = ((IAppManager) service("APP_SERVICE")).getApp("KFC_MOS");
		JSONObject info = result(exec("AppInfo", "getappinfo", "[]").get(0)).getJSONObject("content");
		assertEquals("KFC_MOS", info.getString("id"));
		assertEquals("KFC", info.getString("label"));
		assertEquals("1.0", info.getString("version"));
		assertEquals("KFC web app", info.getString("description"));
		assertEquals("1.0", info.getString("minVersion"));
		assertEquals("1.0", info.getString("containerVer"));
		assertEquals("1.0", info.getString("minContainerVer"));
		assertEquals(app.getPath(), info.getString("sourceRoot"));

		assertEquals(0, result(exec("AppInfo", "setAppReady", "[]").get(0)).getInt("result"));
		// The all-lower-case "setappready" is answered with INVALID_ACTION, so AppInfo matches
		// action names exactly.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
				exec("AppInfo", "setappready", "[]").get(0).getStatus());
	}

	@Test
	public void sysGivesTheDeviceInfoAndReportsShakes() throws Exception {
		assertTrue("locale answers nothing", exec("Sys", "locale", "[]").isEmpty());
		JSONObject info = result(exec("Sys", "getInfo", "[]").get(0)).getJSONObject("content");
		IResourceManager res = (IResourceManager) service("RESOURCE_SERVICE");
		assertEquals(res.getContainerInfo().getDeviceId(), info.getString("deviceId"));
		assertEquals(res.getContainerInfo().getMacAddress(), info.getString("macAddress"));
		assertEquals(res.getContainerInfo().getContainerVersion(), info.getString("apkVersion"));
		assertEquals("KFC_MOS", info.getString("mobilet"));
		assertEquals("P", info.getString("versionFlag"));
		assertEquals("1.0", info.getString("resourceVersion"));
		// The download URL is built from the server's bound port and the "/kfc/" context, with a
		// trailing slash.
		assertEquals("http://127.0.0.1:" + server.port() + "/kfc/", info.getString("downloadUrl"));

		// a shake plays the sound and reaches the page once it is ready
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Registering an accelerometer and a media info with a 300 ms duration and no preparation
		// delay gives the shake detector a sensor and lets the sound actually play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		exec("AppInfo", "setAppReady", "[]");
		assertEquals(0, result(exec("Sys", "startWatchShake", "[]").get(0)).getInt("result"));
		// A single reading of 30 on the x axis, sent after setAppReady and startWatchShake, is
		// enough for the plugin to count a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 30, 0, 0 }).build());
		// The wait's outcome is not asserted; the two assertions after it report separately
		// whether the sound or the page text failed.
		AppDriver.idleUntil(() -> ((IMediaService) service("MEDIA_SERVICE")).getPlayerStatus() == IMediaService.A_STATE.playing.ordinal()
				&& AppDriver.texts(main.getWindow().getDecorView()).get(0).contains("SHAKE_DEVICE"), 10000);
		assertEquals(IMediaService.A_STATE.playing.ordinal(), ((IMediaService) service("MEDIA_SERVICE")).getPlayerStatus());
		assertTrue(AppDriver.texts(main.getWindow().getDecorView()).get(0).contains("SHAKE_DEVICE"));

		assertEquals(0, result(exec("Sys", "stopWatchShake", "[]").get(0)).getInt("result"));
		// Stopping removes the plugin's listener from the sensor manager.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void fileTransferDownloadsFromTheServer() throws Exception {
		// The keys are unquoted, which org.json's parser accepts; threadId names the download,
		// while id and type pick the file 10.jpg on the server.
		String args = "[{threadId:'t1', id:'10', type:'jpg', serviceName:'downloadImage', downloadType:'file'}]";
		List<PluginResult> download = exec("YumFileTransfer", "download", args);
		assertTrue(AppDriver.idleUntil(() -> !download.isEmpty(), 10000));
		JSONObject done = result(download.get(0));
		assertEquals(0, done.getInt("result"));
		File file = new File(done.getJSONObject("content").getString("filename"));
		assertEquals(((IResourceManager) service("RESOURCE_SERVICE")).getServiceInfo().getDownloadPath(), file.getParent());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/10.jpg")), Files.readAllBytes(file.toPath()));
		assertEquals(750, result(exec("YumFileTransfer", "getDownloadProgress", args).get(0)).getInt("result"));

		// cancelled while the body comes in: a server that sends the head of a long file and holds on
		ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = held.accept()) {
				OutputStream out = s.getOutputStream();
				// The head promises 100000 bytes but sends one, then the thread reads until the
				// client closes, so the body never completes on its own.
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nx".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				InputStream in = s.getInputStream();
				while (in.read() != -1) {
				}
			} catch (Exception e) {
			}
		}).start();
		((IResourceManager) service("RESOURCE_SERVICE")).getServerInfo().setServerPort(held.getLocalPort());
		// With the server port now pointing at the socket above, this download stalls after its
		// head until it is cancelled.
		List<PluginResult> cancelled = exec("YumFileTransfer", "download", args.replace("t1", "t2"));
		// while it runs, a second download of its id is refused, and its progress is still 0
		assertEquals(-1, result(exec("YumFileTransfer", "download", args.replace("t1", "t2")).get(0)).getInt("result"));
		assertEquals(0.0, result(exec("YumFileTransfer", "getDownloadProgress", args.replace("t1", "t2")).get(0)).getDouble("content"), 0);
		assertEquals(0, result(exec("YumFileTransfer", "cancelDownload", "[{threadId:'t2'}]").get(0)).getInt("result"));
		assertTrue(AppDriver.idleUntil(() -> !cancelled.isEmpty(), 10000));
		// After the cancel, the stalled download answers its own call with -2.
		assertEquals(-2, result(cancelled.get(0)).getInt("result"));
		held.close();

		((IResourceManager) service("RESOURCE_SERVICE")).getServiceInfo().setDownloadPath(null);
		// With no download path the download is refused with 504.
		assertEquals(504, result(exec("YumFileTransfer", "download", args.replace("t1", "t3")).get(0)).getInt("result"));
		// refused, its id is free again: a second try is refused the same way, not as a duplicate
		assertEquals(504, result(exec("YumFileTransfer", "download", args.replace("t1", "t3")).get(0)).getInt("result"));
	}

	@Test
	public void phoneServiceStartsTheDialerSmsAndMail() throws Exception {
		assertEquals(0, result(exec("PhoneService", "dail", "[{number:'4008823823'}]").get(0)).getInt("result"));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008823823", dial.getDataString());

		exec("PhoneService", "sms", "[{number:'[\"10086\",\"10010\"]', body:'Hello'}]");
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The number field is a JSON array held in a string; each number is followed by ";" in the
		// smsto URI, giving "smsto:10086;10010;".
		assertEquals("smsto:10086;10010;", sms.getDataString());
		assertEquals("Hello", sms.getStringExtra("sms_body"));

		exec("PhoneService", "email", "[{to:'a@kfc.test;b@kfc.test', cc:'c@kfc.test', subject:'Order', body:'Text'}]");
		// The started intent carries the send intent in its EXTRA_INTENT extra, as a chooser
		// intent does, so the fields are read from that inner intent.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "a@kfc.test", "b@kfc.test" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "c@kfc.test" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Order", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void webTrendEventsReachTheCollector() throws Exception {
		// The collector is a singleton whose events outlive a test, so only the events added after
		// this count are checked.
		int before = WebtrendsDataCollector.getInstance().getEvents().size();
		exec("WebTrendPlugin", "pushEvent", "[{eventPath:'/menu', eventDesc:'Menu', eventType:'click', customData:{item:'burger'}}]");
		exec("WebTrendPlugin", "pushEvent", "[{eventPath:'/order', eventDesc:'Order', eventType:'x', customData:{total:'30'}, method:2}]");
		// An event whose customData is empty gets no result and adds nothing to the collector.
		assertTrue("no event without custom data",
				exec("WebTrendPlugin", "pushEvent", "[{eventPath:'/none', customData:{}}]").isEmpty());
		List<WebtrendsDataCollector.Event> events = WebtrendsDataCollector.getInstance().getEvents();
		assertEquals(before + 2, events.size());
		WebtrendsDataCollector.Event click = events.get(before);
		assertEquals("/menu", click.path);
		assertEquals("Menu", click.description);
		assertEquals("click", click.type);
		assertEquals(Map.of("item", "burger"), click.customData);
		WebtrendsDataCollector.Event custom = events.get(before + 1);
		assertEquals("/order", custom.path);
		assertEquals("Order", custom.description);
		// With method 2 the event keeps its path, description and custom data, but its type "x" is
		// recorded as null.
		assertEquals(null, custom.type);
		assertEquals(Map.of("total", "30"), custom.customData);
	}
}
