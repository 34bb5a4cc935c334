/*
 * Starts each screen of the app with an Intent under Robolectric and checks what it shows, what it
 * stores and which activity it starts next. AppDriver starts activities, follows the one they
 * start, answers dialogs and takes screenshots, and the server inherited from BrandTest records
 * the requests the app sends. storage() reaches the SmartMobile storage service, whose KEY_*
 * properties decide where the splash goes and when the container restarts. The capture test feeds
 * album pictures through a content-resolver cursor built in pick, using PNGs drawn by picture and
 * qrPicture.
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
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.LinearLayout;

import com.bellelor.brandkfc.ui.WifiAct;
import com.bellelor.kfcmos3.AppProps;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.StorageService;

import cn.jpush.phonegap.JPushPlugin;

/** The screens of the other version, each started by an Intent as the README's start does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrandScreensTest extends BrandTest {

	private static StorageService storage() {
		// Looks up the service under "STORAGE_SERVICE" on every call; the cast assumes that name
		// maps to a StorageService.
		return (StorageService) SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE");
	}

	/** First run: the load, the shortcut offer, then the guide (the web container was never reached). */
	@Test
	public void splashOffersTheShortcutThenShowsTheGuide() throws Exception {
		SplashAct splash = AppDriver.start(SplashAct.class, new Intent());
		// The splash shows the shortcut offer only after loading, hence the wait of up to 30 s for
		// the dialog.
		assertTrue(idleUntil(() -> AppDriver.shownDialog() != null, 30000));
		AppDriver.screenshot(splash.getWindow().getDecorView(), "brandkfc_splash");
		AppDriver.answer(AppDriver.shownDialog(), false);
		// Declining the offer stores askInstallShortCut as 4; the default of -1 makes a missing
		// value fail the check.
		assertEquals(4, splash.getSharedPreferences("application_settings", Context.MODE_PRIVATE)
				.getInt("askInstallShortCut", -1));
		assertTrue(idleUntil(() -> splash.isFinishing(), 10000));
		// With KEY_GUIDE_FIRSTTIME not stored, the splash goes on to the guide and not to the
		// container.
		assertTrue(AppDriver.followStarted() instanceof GuidePageActivity);
		assertNotNull(storage().getProperty("KEY_PUSH_FIRSTTIME"));
		assertTrue("display scale set", splash.getSharedPreferences("display_scaler", Context.MODE_PRIVATE)
				.contains("heightScale"));
	}

	/** Debug mode: the splash's console and the container's, which loads the debug page and takes commands. */
	@Test
	public void debugModeShowsTheConsoles() throws Exception {
		// Debug mode is set on the singleton settings before the splash starts, so the splash
		// shows its console.
		SmartMobile.singleton().getSmartMobileSettings().setDebugMode(true);
		SplashAct splash = AppDriver.start(SplashAct.class, new Intent());
		TextView console = (TextView) splash.findViewById(R.id.debug_console);
		assertTrue(idleUntil(() -> console.getText().toString().contains("SmartMobile is ready."), 30000));
		// The hide broadcast only hides the console; no next activity is started, so the splash
		// stays.
		AppDriver.app().sendBroadcast(new Intent("BROADCAST_ACTION_HIDE_CONSOLE"));
		idleUntil(() -> console.getVisibility() == View.GONE, 10000);
		assertEquals(View.GONE, console.getVisibility());
		assertNull("the console's commands go on from here", shadowOf(AppDriver.app()).getNextStartedActivity());

		MainActivity main = AppDriver.start(MainActivity.class, new Intent());
		String page = AppProps.singleton().getDebugPageUrl();
		assertTrue(AppDriver.texts(main.getWindow().getDecorView()).contains("[page] " + page));
		// The second page's URL comes from replacing "index" with "other" in the debug page URL.
		String other = page.replace("index", "other");
		// The container takes a typed "load <url>" command and shows the new page as "[page]
		// <url>".
		AppDriver.typeCommand(main, "load " + other);
		assertTrue(idleUntil(() -> AppDriver.texts(main.getWindow().getDecorView()).contains("[page] " + other), 10000));
	}

	/** Later runs go to the web container; a refused signature leaves nothing to go on to. */
	@Test
	public void splashGoesToTheContainerUnlessItsSignatureIsRefused() throws Exception {
		// With askInstallShortCut at 5 and KEY_GUIDE_FIRSTTIME stored, no dialog appears and the
		// splash finishes straight into MainActivity.
		AppDriver.app().getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putInt("askInstallShortCut", 5).commit();
		storage().setProperty("KEY_GUIDE_FIRSTTIME", "1");
		SplashAct splash = AppDriver.start(SplashAct.class, new Intent());
		assertTrue(idleUntil(() -> splash.isFinishing(), 30000));
		assertTrue(AppDriver.followStarted() instanceof MainActivity);

		// The package's signatures are replaced with a single different one; after that, the
		// splash finishes during setup.
		shadowOf(AppDriver.app().getPackageManager()).getInternalMutablePackageInfo(
				AppDriver.app().getPackageName()).signatures = new Signature[] { new Signature("3082") };
		ActivityController<SplashAct> refused = Robolectric.buildActivity(SplashAct.class, new Intent()).setup();
		assertTrue(refused.get().isFinishing());
		refused.destroy();
		// Idling the main looper for 3 s and waiting for quiet gives any delayed start time to
		// happen, so the null check that follows means something.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(AppDriver.awaitQuiet(10000));
		assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
		assertEquals("nothing is loaded", 0, refused.get().loadCount);
		// The container refuses as well: it finishes at once and shows no page line.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		assertTrue(main.isFinishing());
		assertFalse("no page", AppDriver.texts(main.getWindow().getDecorView()).toString().contains("[page]"));
	}

	@Test
	public void guidePagesAnimateAndTheLastOneStartsTheContainer() throws Exception {
		GuidePageActivity guide = AppDriver.start(GuidePageActivity.class, new Intent());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.ll_points);
		View go = guide.findViewById(R.id.bt_gomain);
		// Five pages, with one dot per page; only the current page's dot is enabled.
		assertEquals(5, pager.getAdapter().getCount());
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		// Only the current page shows its ib_channel7; the others keep it INVISIBLE until they
		// become current.
		View firstPage = guide.getPageView(0);
		View lastPage = guide.getPageView(4);
		assertEquals(View.VISIBLE, firstPage.findViewById(R.id.ib_channel7).getVisibility());
		assertEquals(View.INVISIBLE, lastPage.findViewById(R.id.ib_channel7).getVisibility());
		assertEquals(View.INVISIBLE, go.getVisibility());
		AppDriver.screenshot(guide.getWindow().getDecorView(), "brandkfc_guide_1");

		// Jumping to the last page without smooth scrolling starts its animation; the dots and the
		// go button change only after idling.
		pager.setCurrentItem(4, false);
		assertNotNull(lastPage.findViewById(R.id.ib_channel7).getAnimation());
		idleUntil(() -> dots.getChildAt(4).isEnabled() && go.getVisibility() == View.VISIBLE, 10000);
		assertTrue(dots.getChildAt(4).isEnabled());
		assertFalse(dots.getChildAt(0).isEnabled());
		assertEquals(View.VISIBLE, go.getVisibility());
		assertEquals(View.INVISIBLE, firstPage.findViewById(R.id.ib_channel7).getVisibility());
		assertEquals(View.VISIBLE, lastPage.findViewById(R.id.ib_channel7).getVisibility());
		AppDriver.screenshot(guide.getWindow().getDecorView(), "brandkfc_guide_5");
		// The go button finishes the guide and starts MainActivity.
		go.performClick();
		assertTrue(guide.isFinishing());
		assertTrue(AppDriver.followStarted() instanceof MainActivity);

		GuidePageActivity again = AppDriver.start(GuidePageActivity.class, new Intent());
		// The first Back press does not finish the guide; a second one does.
		again.onBackPressed();
		assertFalse(again.isFinishing());
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	/**
	 * The bundled web app's index page; the login report (with the push registration id) once; the
	 * push alert once; a restart from the splash after 30 minutes away.
	 */
	@Test
	public void containerLoadsTheAppReportsOnceAndRestartsAfterALongPause() throws Exception {
		// The static alert is shown as a dialog title when the container starts or resumes, then
		// cleared to null.
		JPushPlugin.notificationAlert = "A message";
		ActivityController<MainActivity> c = startWhenReady(MainActivity.class, new Intent());
		MainActivity main = c.get();
		assertTrue(AppDriver.texts(main.getWindow().getDecorView()).toString(), AppDriver.texts(
				main.getWindow().getDecorView()).contains("[page] file://" + installedApp().getPath() + "/index.html"));
		AlertDialog alert = (AlertDialog) AppDriver.shownDialog();
		assertEquals("A message", shadowOf(alert).getTitle());
		assertNull(JPushPlugin.notificationAlert);
		alert.dismiss();
		// The login report is sent asynchronously and must carry the push registration id, hence
		// the wait of up to 20 s.
		assertTrue(idleUntil(() -> received("logUser").contains("registrationId"), 20000));
		assertNotNull(storage().getProperty("KEY_MAIN_FIRSTTIME"));
		AppDriver.screenshot(main.getWindow().getDecorView(), "brandkfc_main");
		JPushPlugin.notificationAlert = "Another message";
		// A pause and resume shows the new alert, since the alert is read again on resume.
		c.pause().resume();
		assertEquals("Another message", shadowOf((AlertDialog) AppDriver.shownDialog()).getTitle());
		AppDriver.shownDialog().dismiss();

		c.pause();
		// The background time is 1,900,000 ms, about 31.7 minutes, before now, so on resume the
		// container shows no alert, finishes and returns to the splash.
		storage().setProperty("KEY_MAIN_BACKGROUNDTIME", String.valueOf(System.currentTimeMillis() - 1900000L));
		c.resume();
		assertNull(AppDriver.shownDialog());
		assertTrue(idleUntil(() -> main.isFinishing(), 10000));
		assertTrue(AppDriver.followStarted() instanceof SplashAct);
		// Across two resumes and the restart, only one logUser request reached the server.
		assertEquals("reported once", 1, server.received("logUser").size());
	}

	/** The form of the newest crash log; leaving it sends the report, and the log goes once it is stored. */
	@Test
	public void crashFormSendsTheReportAndDropsTheLog() throws Exception {
		// The crash screen reads the newest log in the logs folder.
		File log = new File(SmartMobile.singleton().getLogsFolder(), "crash-1.log");
		FileWriter w = new FileWriter(log);
		w.write("java.lang.IllegalStateException: boom");
		w.close();
		ActivityController<HandleCrashActivity> c = Robolectric.buildActivity(HandleCrashActivity.class, new Intent()).setup();
		HandleCrashActivity crash = c.get();
		// The upload button gets its listener only after the log has been read, so the test waits
		// for it.
		idleUntil(() -> crash.findViewById(R.id.upload_btn).hasOnClickListeners(), 10000);
		((EditText) crash.findViewById(R.id.operation_step_edit)).setText("opened the menu");
		AppDriver.screenshot(crash.getWindow().getDecorView(), "brandkfc_handle_crash");
		crash.findViewById(R.id.upload_btn).performClick();
		assertTrue(crash.isFinishing());
		// Destroying the screen lets the send finish; the log file is deleted only once the report
		// is stored.
		c.destroy();
		assertTrue(idleUntil(() -> !log.exists(), 20000));
		JSONObject report = new JSONObject(server.received("postCrashLog").get(0));
		assertEquals("java.lang.IllegalStateException: boom", report.getString("logInfo"));
		assertEquals("opened the menu", report.getString("operStep"));
		assertEquals("KFC_MOS", report.getString("mobiletID"));

		// The log has been deleted by now, so this screen has nothing to show and finishes by
		// itself.
		HandleCrashActivity none = AppDriver.start(HandleCrashActivity.class, new Intent());
		assertTrue("no crash log: nothing to report", idleUntil(() -> none.isFinishing(), 10000));
	}

	/** A QR code picked from the album decodes to its text; a picture without one, and Back, cancel. */
	@Test
	public void captureDecodesAnAlbumPicture() throws Exception {
		MipcaActivityCapture capture = AppDriver.start(MipcaActivityCapture.class, new Intent());
		AppDriver.screenshot(capture.getWindow().getDecorView(), "brandkfc_capture");
		assertEquals("coupon-2046", pick(capture, qrPicture("coupon-2046")).getStringExtra("result"));
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		MipcaActivityCapture blank = AppDriver.start(MipcaActivityCapture.class, new Intent());
		// A blank white picture decodes to nothing: no result Intent, RESULT_CANCELED, and the
		// screen finishes.
		assertNull(pick(blank, picture(null)));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());
		assertTrue(blank.isFinishing());

		MipcaActivityCapture noCursor = AppDriver.start(MipcaActivityCapture.class, new Intent());
		noCursor.findViewById(R.id.bt_fromAlbum).performClick();
		shadowOf(noCursor).receiveResult(shadowOf(noCursor).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.parse("content://album/8")));
		assertTrue("a provider without a cursor cancels", noCursor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noCursor).getResultCode());

		MipcaActivityCapture back = AppDriver.start(MipcaActivityCapture.class, new Intent());
		back.findViewById(R.id.button_back).performClick();
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}

	/** The album's answer for the picture at path, as the media provider gives it; the screen's result. */
	private static Intent pick(MipcaActivityCapture capture, final String path) {
		// The album button starts an ACTION_PICK request for a result, which is answered below.
		capture.findViewById(R.id.bt_fromAlbum).performClick();
		Intent request = shadowOf(capture).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		Uri uri = Uri.parse("content://album/7");
		// The cursor answers only the DATA column, index 0, with the given path; every other
		// column is -1, and close does nothing.
		shadowOf(capture.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
			}

			public String getString(int column) {
				return path;
			}

			public void close() {
			}
		});
		// The returned Intent is the screen's result Intent, or null when it set none.
		shadowOf(capture).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		return shadowOf(capture).getResultIntent();
	}

	private static String qrPicture(String text) throws Exception {
		// The 800x800 matrix matches picture's bitmap, so every module maps to a pixel.
		return picture(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 800, 800));
	}

	/** An 800x800 PNG of the matrix (black modules), or all white. */
	private static String picture(BitMatrix m) throws Exception {
		Bitmap b = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		// The m != null test in the outer loop skips all drawing, which leaves the bitmap all
		// white.
		for (int y = 0; m != null && y < 800; y++) {
			for (int x = 0; x < 800; x++) {
				if (m.get(x, y)) {
					b.setPixel(x, y, Color.BLACK);
				}
			}
		}
		File f = File.createTempFile("album", ".png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getPath();
	}

	@Test
	public void wifiFormAnswersWithThePhoneAndCode() throws Exception {
		// The option extra's telephone fills the phone field; without it the field starts empty.
		WifiAct wifi = AppDriver.start(WifiAct.class, new Intent().putExtra("option", "{telephone:'13800000000'}"));
		assertEquals("13800000000", ((EditText) wifi.findViewById(R.id.tv_1)).getText().toString());
		AppDriver.screenshot(wifi.getWindow().getDecorView(), "brandkfc_wifi");
		// With no code entered, the form shows a toast and stays open.
		wifi.findViewById(R.id.bt_1).performClick();
		assertEquals("Enter the phone number and the code", ShadowToast.getTextOfLatestToast());
		assertFalse(wifi.isFinishing());
		((EditText) wifi.findViewById(R.id.tv_2)).setText("4321");
		wifi.findViewById(R.id.bt_1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(wifi).getResultCode());
		JSONObject result = new JSONObject(shadowOf(wifi).getResultIntent().getStringExtra("result"));
		assertEquals("4321", result.getString("code"));
		// uid comes back as an empty string, because the option gave none.
		assertEquals("", result.getString("uid"));

		WifiAct cancel = AppDriver.start(WifiAct.class, new Intent());
		// bt_2 finishes the form with RESULT_CANCELED.
		cancel.findViewById(R.id.bt_2).performClick();
		assertTrue(cancel.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
	}
}
