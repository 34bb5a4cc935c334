/*
 * Drives the app's Cordova plugins through AppDriver.exec against a MainActivity that is started
 * fresh before each test, and collects each plugin's PluginResults in a list. exec waits until the
 * app is quiet, so answers sent straight away are in the list before any assertion. Answers that
 * come only after a later event, such as a simulated location, an activity result, a dialog click
 * or a callback activity, land in the same list and are awaited with idleUntil or read after that
 * event. answer checks that exactly one result came back with the expected status and parses its
 * {result, message, content} JSON. The @After method clears static payment settings, so the tests
 * do not depend on the order they run in.
 */
package com.bellelor.brandkfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;

import com.bellelor.android.superkfc.ui.SysContainer2Activity;
import com.bellelor.android.superkfc.ui.SysContainerActivity;
import com.bellelor.brandkfc.cordova.plugin.qqpay.QQpayCallbackActivity;
import com.bellelor.mos.atmobile.alipay.MobileSecurePayHelper;
import com.bellelor.mos.atmobile.uiwidget.ImageShowActivity;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.R;
import com.tenpay.paybyqq.Tenpay;

/** The other version's plugins, run as cordova.js runs them in its web container. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrandPluginsTest extends BrandTest {

	/**
	 * These features are full class names, while other calls use short service names such as
	 * YumGeoBroker; both forms go to AppDriver.exec unchanged.
	 */
	private static final String PAY = "com.bellelor.brandkfc.cordova.plugin.PayPlugin";
	private static final String SOCIAL = "com.bellelor.brandkfc.cordova.plugin.Social";
	private static final String WIDGET = "com.bellelor.brandkfc.cordova.plugin.YumUIWidget";

	/**
	 * The widget test reassigns this to a second MainActivity, so that later exec calls reach that
	 * one.
	 */
	private MainActivity main;

	@Before
	public void startContainer() {
		main = startWhenReady(MainActivity.class, new Intent()).get();
	}

	@After
	public void resetStandIns() {
		// These are static, so they outlive a test; the first pay assertions expect no installed
		// Alipay service, no payment and no QQ version.
		MobileSecurePayHelper.setInstalledService(null);
		MobileSecurePayHelper.setPaid(false);
		Tenpay.setMobileQQVersion(null);
	}

	/**
	 * The returned list stays live, so results sent after the 10000 ms quiet wait still appear in
	 * it; tests rely on this to read answers after later events.
	 */
	private List<PluginResult> exec(String feature, String action, String args) throws Exception {
		List<PluginResult> results = AppDriver.exec(main, feature, action, args);
		AppDriver.awaitQuiet(10000);
		return results;
	}

	/** The one answer's {result, message, content}; its status OK or ERROR as expected. */
	private static JSONObject answer(List<PluginResult> sent, boolean ok) throws Exception {
		// The list itself is the failure message, so a wrong count shows every answer that came
		// back.
		assertEquals(sent.toString(), 1, sent.size());
		// getStatus returns an int, so the enum is compared by its ordinal.
		assertEquals((ok ? PluginResult.Status.OK : PluginResult.Status.ERROR).ordinal(), sent.get(0).getStatus());
		return new JSONObject(sent.get(0).getMessage());
	}

	@Test
	public void payAnswersFromAlipayWeChatAndTheQQWallet() throws Exception {
		// An order object without payData is refused with result -1 before Alipay is checked.
		assertEquals(-1, answer(exec(PAY, "alipay", "[{}]"), false).getInt("result"));
		assertEquals("Alipay is not installed", answer(exec(PAY, "alipay", "[{payData:'order'}]"), false)
				.getJSONObject("content").getString("memo"));
		MobileSecurePayHelper.setInstalledService(MobileSecurePayHelper.ALIPAY_GPHONE);
		MobileSecurePayHelper.setPaid(true);
		JSONObject alipaid = answer(exec(PAY, "alipay", "[{payData:'order'}]"), true).getJSONObject("content");
		assertEquals("0", alipaid.getString("resultStatus"));
		// The assertion message states the rule: an empty result object is not passed on as a
		// result field.
		assertFalse("result={} is no result", alipaid.has("result"));

		assertEquals(-1, answer(exec(PAY, "wxpay", "[{payId:'p1', encryptedInfo:'{}'}]"), false).getInt("result"));

		assertEquals("QQ is not installed", answer(exec(PAY, "qqpay", "[{tokenId:'t1'}]"), false).getString("content"));
		Tenpay.setMobileQQVersion("5.0");
		// With a QQ version set, qqpay sends nothing yet; the answer waits for the callback
		// activity, so the list starts empty.
		List<PluginResult> paid = exec(PAY, "qqpay", "[{tokenId:'t1'}]");
		assertTrue("QQ pays first", paid.isEmpty());
		// Building the callback activity with retCode 0 fills the pending callback with retMsg as
		// content and finishes that activity.
		QQpayCallbackActivity back = Robolectric.buildActivity(QQpayCallbackActivity.class,
				new Intent().putExtra("retCode", 0).putExtra("retMsg", "paid")).setup().get();
		assertTrue(back.isFinishing());
		assertEquals("paid", answer(paid, true).getString("content"));
	}

	@Test
	public void socialSitesAnswerAsTheirServicesDo() throws Exception {
		// The arrays are compared as strings, so the order of the sites matters as well as the
		// names.
		assertEquals("[\"sina\",\"douban\",\"renren\",\"qweibo\"]",
				answer(exec(SOCIAL, "availableSite", "[]"), true).getJSONArray("content").toString());
		assertEquals("[\"qq\",\"sina\",\"wechat.session\",\"wechat.moment\",\"qzone\",\"qweibo\",\"douban\",\"renren\"]",
				answer(exec(SOCIAL, "availableShareSite", "[]"), true).getJSONArray("content").toString());
		// isBound for qq answers with OK status, yet its message is "error" and its content is
		// false.
		JSONObject qq = answer(exec(SOCIAL, "isBound", "[{site:'qq'}]"), true);
		assertEquals("error", qq.getString("message"));
		assertFalse(qq.getBoolean("content"));
		assertEquals("renren: not authorised", answer(exec(SOCIAL, "login", "[{site:'renren'}]"), false).getString("message"));
		assertEquals(0, answer(exec(SOCIAL, "unbind", "[{site:'douban'}]"), true).getInt("result"));
		List<PluginResult> bind = exec(SOCIAL, "bind", "[{site:'qzone'}]");
		// bind answers asynchronously, so the test waits for the list to fill before answer checks
		// it.
		idleUntil(() -> !bind.isEmpty(), 10000);
		assertEquals("QQ is not installed", answer(bind, false).getString("message"));
		assertEquals("regist error", answer(exec(SOCIAL, "shareTo", "[{site:'wechat.moment', content:'hi'}]"), false)
				.getString("message"));
		// A missing site key gives a bare JSON_EXCEPTION status with no {result...} body, so
		// answer is not used here.
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec(SOCIAL, "bind", "[{}]").get(0).getStatus());
	}

	@Test
	public void geoBrokerAnswersOneFixAndWatches() throws Exception {
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before both requests are made, and both wait for the single simulated
		// fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		List<PluginResult> fix = exec("YumGeoBroker", "getLocation", "[]");
		List<PluginResult> watch = exec("YumGeoBroker", "addWatch", "['w1', true]");
		shadowOf(lm).simulateLocation(location(31.23, 121.47));
		idleUntil(() -> !fix.isEmpty(), 10000);
		JSONObject here = answer(fix, true);
		assertEquals(31.23, here.getDouble("latitude"), 1e-9);
		assertEquals(121.47, here.getDouble("longitude"), 1e-9);
		// The watch result is read directly because more may follow; keepCallback stays true so
		// the channel stays open.
		assertEquals(121.47, new JSONObject(watch.get(0).getMessage()).getDouble("longitude"), 1e-9);
		assertTrue(watch.get(0).getKeepCallback());

		// After clearWatch, a second fix (22.54, 114.06) must not reach w1, so the list still
		// holds one result.
		exec("YumGeoBroker", "clearWatch", "['w1']");
		shadowOf(lm).simulateLocation(location(22.54, 114.06));
		AppDriver.awaitQuiet(10000);
		assertEquals("a cleared watch hears nothing", 1, watch.size());
		// onReset is the hook Cordova calls when the page navigates; a watch added afterwards must
		// still receive fixes.
		AppDriver.appView(main).pluginManager.getPlugin("YumGeoBroker").onReset();
		List<PluginResult> again = exec("YumGeoBroker", "addWatch", "['w2', true]");
		shadowOf(lm).simulateLocation(location(39.91, 116.41));
		idleUntil(() -> !again.isEmpty(), 10000);
		assertEquals("a watch after the page navigated", 39.91, new JSONObject(again.get(0).getMessage()).getDouble("latitude"), 1e-9);
		// An action the broker does not know yields INVALID_ACTION.
		assertTrue(exec("YumGeoBroker", "getAccuracy", "[]").get(0).getStatus() == PluginResult.Status.INVALID_ACTION.ordinal());
	}

	private static Location location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void mediaResizesSavesToTheAlbumAndShowsTheGallery() throws Exception {
		// A 400x300 PNG in a temp file serves as the source for the resize, album and gallery
		// calls.
		File photo = File.createTempFile("photo", ".png");
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(photo);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		JSONObject resized = answer(exec("YumMedia", "resizeImage",
				"['{\"path\":\"file://" + photo.getPath() + "\",\"width\":100,\"height\":100}']"), true)
				.getJSONObject("content");
		// The output file is sourceRoot followed by relativePath, for example
		// resizeimages/<digits>.png.
		File small = new File(resized.getString("sourceRoot") + resized.getString("relativePath"));
		assertTrue(resized.getString("relativePath").matches("resizeimages/\\d+\\.png"));
		// Only the width is checked: a 400-wide source fitted into 100x100 is 100 wide whether the
		// result is 100x75 or 100x100.
		assertEquals(100, BitmapFactory.decodeFile(small.getPath()).getWidth());
		// A path that does not exist is refused with result -1.
		assertEquals(-1, answer(exec("YumMedia", "resizeImage", "['{\"path\":\"/none.png\",\"width\":1,\"height\":1}']"), false)
				.getInt("result"));

		// Unlike resizeImage, photoToAlbum takes a plain object with a bare path, and it answers
		// asynchronously.
		List<PluginResult> album = exec("YumMedia", "photoToAlbum", "[{photoFile:'" + photo.getPath() + "'}]");
		idleUntil(() -> !album.isEmpty(), 10000);
		assertEquals(0, answer(album, true).getInt("result"));
		// The copy keeps the temp file's name in the public Pictures directory, and the last
		// broadcast asks the media scanner to scan it.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getName());
		assertTrue(copy.isFile());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(AppDriver.app()).getBroadcastIntents()
				.get(shadowOf(AppDriver.app()).getBroadcastIntents().size() - 1).getAction());

		assertEquals(0, answer(exec("YumMedia", "gallery", "['{files:[{title:\"a\",url:\"" + photo.getPath() + "\"}]}']"), true)
				.getInt("result"));
		// The gallery is started for a result, so it is read from the started-for-result queue.
		Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ImageShowActivity.class.getName(), gallery.getComponent().getClassName());
	}

	@Test
	public void securityStorageKeepsReadsAndRemoves() throws Exception {
		// The value "[1,2]" is stored as a string and read back as a JSON array in content.
		answer(exec("YumSecurityStorage", "persistProperty", "['{\"key\":\"cart\",\"value\":\"[1,2]\"}']"), true);
		assertEquals("[1,2]", answer(exec("YumSecurityStorage", "readProperty", "['{\"key\":\"cart\"}']"), true)
				.getJSONArray("content").toString());
		answer(exec("YumSecurityStorage", "removeProperty", "['{\"key\":\"cart\"}']"), true);
		// After removal, reading the same key fails with result -1.
		assertEquals(-1, answer(exec("YumSecurityStorage", "readProperty", "['{\"key\":\"cart\"}']"), false).getInt("result"));
	}

	@Test
	public void widgetReadsBarcodesPicksTimesAndStopsTheSplash() throws Exception {
		List<PluginResult> scan = exec(WIDGET, "readBarcode", "[]");
		// readBarcode opens the capture screen for a result; the Intent returned through
		// receiveResult supplies the content.
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MipcaActivityCapture.class.getName(), capture.intent.getComponent().getClassName());
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("result", "coupon-2046"));
		assertEquals("coupon-2046", answer(scan, true).getString("content"));
		List<PluginResult> cancel = exec(WIDGET, "readBarcode", "[]");
		// A cancelled capture with no data answers with result -2.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(-2, answer(cancel, false).getInt("result"));

		// The first result keeps the callback open while the picker shows; the click sends a
		// second one, and 11:15 stays because the end time is later.
		List<PluginResult> time = exec(WIDGET, "showTimePicker", "[{hourOfDay:11, minute:15, endtime:'today 13:00'}]");
		assertTrue(time.get(0).getKeepCallback());
		AppDriver.shownDialog().findViewById(R.id.time_set_btn).performClick();
		assertEquals("{\"hourOfDay\":11,\"minute\":15}", new JSONObject(time.get(1).getMessage()).getString("content"));
		// a start later than the given time: the picker opens at the start
		List<PluginResult> late = exec(WIDGET, "showTimePicker", "[{hourOfDay:11, minute:15, starttime:'today 12:30'}]");
		AppDriver.shownDialog().findViewById(R.id.time_set_btn).performClick();
		assertEquals("{\"hourOfDay\":12,\"minute\":30}", new JSONObject(late.get(1).getMessage()).getString("content"));
		// With no times given, cancelling the dialog sends result -2 asynchronously as the second
		// result.
		List<PluginResult> noTime = exec(WIDGET, "showTimePicker", "[{}]");
		AppDriver.shownDialog().cancel();
		idleUntil(() -> noTime.size() > 1, 10000);
		assertEquals(-2, new JSONObject(noTime.get(1).getMessage()).getInt("result"));

		// a later start keeps the splash over the page (KEY_GUIDE_FIRSTTIME is stamped) until the page stops it
		MainActivity second = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		// On this later start, frame_root is present over the page until stopSplash removes it and
		// startSplash puts it back.
		assertNotNull(second.findViewById(R.id.frame_root));
		AppDriver.screenshot(second.getWindow().getDecorView(), "brandkfc_main_splash");
		// From here, exec goes to the second activity, whose splash is the one being stopped and
		// started.
		main = second;
		answer(exec(WIDGET, "stopSplash", "[]"), true);
		assertNull(second.findViewById(R.id.frame_root));
		answer(exec(WIDGET, "startSplash", "[]"), true);
		assertNotNull(second.findViewById(R.id.frame_root));
	}

	@Test
	public void inAppBrowserOpensThePayPageAndTellsItsEnd() throws Exception {
		List<PluginResult> events = exec("YumInAppBrowser", "open", "['http://127.0.0.1/pay']");
		// open sends a first event with keepCallback true, opening an event stream on the same
		// list.
		assertTrue(events.get(0).getKeepCallback());
		exec("YumInAppBrowser", "close", "[]");
		// close sends a last "exit" event that carries the opened URL and ends the stream with
		// keepCallback false.
		JSONObject exit = new JSONObject(events.get(events.size() - 1).getMessage());
		assertEquals("exit", exit.getString("type"));
		assertEquals("http://127.0.0.1/pay", exit.getString("url"));
		assertFalse(events.get(events.size() - 1).getKeepCallback());
		// show still answers after close; AppDriver.exec is called directly here without the quiet
		// wait.
		assertFalse(AppDriver.exec(main, "YumInAppBrowser", "show", "[]").isEmpty());
	}

	/** startApp opens the titled container, setTopAppTitle retitles it, stopTopApp closes the top one. */
	@Test
	public void appManagerOpensRetitlesAndClosesContainers() throws Exception {
		// startApp sends no plugin answer; its effect is the started SysContainer2Activity.
		assertTrue(exec("AppManager", "startApp", "['{\"url\":\"http://127.0.0.1/news\",\"title\":\"News\"}']").isEmpty());
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SysContainer2Activity.class.getName(), open.getComponent().getClassName());
		// The container is built from the started Intent, so it receives the url and title that
		// startApp put into it.
		SysContainer2Activity top = Robolectric.buildActivity(SysContainer2Activity.class, open).setup().get();
		List<String> texts = AppDriver.texts(top.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("News") && texts.contains("[page] http://127.0.0.1/news"));
		AppDriver.screenshot(top.getWindow().getDecorView(), "brandkfc_sys_container2");

		assertEquals(0, answer(exec("AppManager", "setTopAppTitle", "[{title:'Menu'}]"), true).getInt("result"));
		assertTrue(AppDriver.texts(top.getWindow().getDecorView()).contains("Menu"));

		// A SysContainerActivity given only a url hides its title bar.
		SysContainerActivity full = Robolectric.buildActivity(SysContainerActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1/shop")).setup().get();
		assertEquals(View.GONE, full.findViewById(R.id.common_rl_titlebar).getVisibility());
		// The first stopTopApp finishes the titled container, even though the full one was created
		// after it; the second call finishes the full one.
		exec("AppManager", "stopTopApp", "[]");
		assertTrue(top.isFinishing());
		assertFalse(full.isFinishing());
		exec("AppManager", "stopTopApp", "[]");
		assertTrue(full.isFinishing());
	}
}
