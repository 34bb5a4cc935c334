/*
 * Robolectric tests that drive HomeActivity against a StubServer, then check what the feed, the
 * "me" page grid, the flow cards and the badges show, and which activities, toasts and dialogs
 * follow. Each test gets its own server, which serves a fresh temporary copy of the data
 * directory. The helpers wrap AppDriver. until polls with a 20-second limit. started() waits for
 * the next started-activity intent and consumes it, so start assertions must follow the order in
 * which the app starts screens. Tests that need a user call logIn before home(), because the
 * activity reads the kept user as it opens. The broadcast test is the exception: it logs in
 * afterwards and relies on ACTION_USER_LOGIN.
 */
package com.bellelor.android.superkfc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellelor.brandkfc.MipcaActivityCapture;
import com.bellelor.mos.atmobile.uiwidget.SearchListActivity;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.mit.atmobile.kfc.R;

import cn.jpush.android.api.JPushInterface;
import manager.AuthApi;
import manager.DataService;
import prefs.PrefsUtil;
import stubserver.StubServer;

/** The other version's home screen on the stand-in server (user u1001 "小明": kgold 120, 2 coupons, 1 voucher, 1 pending order). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HomeScreenTest extends AppTest {

	/**
	 * City JSON stored with DataService.saveCity; its cityName is what the "me" page city field
	 * shows and what begins the tip text of grid entry "1238".
	 */
	private static final String BEIJING = "{\"citycode\":\"110000\",\"cityName\":\"北京\",\"keywords\":[]}";

	/**
	 * Created and started per test in startServer and stopped in stopServer, so no server state
	 * survives between tests.
	 */
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// Copying into a new temp directory lets a test edit served files, as the first test does
		// with home.json, without touching the checked-in data or other tests. The port comes from
		// the system property stub.server.port, defaulting to 18080, and everything is served
		// under "/kfc".
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"), Files.createTempDirectory("data")),
				Integer.getInteger("stub.server.port", 18080), "/kfc").start();
	}

	@After
	public void stopServer() {
		// Stopping releases the fixed port so the next test's server can bind it again.
		server.stop();
	}

	private static void until(String what, BooleanSupplier cond) {
		// AppDriver.idleUntil returns false when the condition is not met within 20000 ms; the
		// assertion then fails with the name of what was awaited.
		assertTrue(what, AppDriver.idleUntil(cond, 20000));
	}

	private static Context app() {
		return AppDriver.app();
	}

	/** The user the server knows, kept by AuthApi as a log in keeps it. */
	private static void logIn() {
		// A throwaway activity, built and set up by Robolectric, serves as the context for the
		// detail request; "u1001" must exist in the server data or the wait below times out.
		AuthApi.getInstance().requestUserDetail(Robolectric.buildActivity(Activity.class).setup().get(), "u1001", null);
		// The user is kept only once the asynchronous detail reply is handled, so home() must not
		// run before this wait ends.
		until("user", () -> AuthApi.getInstance().getUser(app()) != null);
	}

	private static HomeActivity home() {
		return AppDriver.start(HomeActivity.class, new Intent());
	}

	/** The "me" page. */
	private static View me(HomeActivity home) {
		// The "me" page is the parent of meGridView, so later findViewById lookups are scoped to
		// that page rather than to the whole activity.
		return (View) home.meGridView.getParent();
	}

	private static String text(Activity a, View page, int id) {
		return text((TextView) page.findViewById(id));
	}

	private static String text(TextView t) {
		// Returns null for any non-VISIBLE view, so a single assertEquals checks both visibility
		// and text.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	/** Taps the flow card that shows the text. */
	private static void card(HomeActivity home, String shown) {
		// Every child card whose texts contain the string is clicked, not only the first; a string
		// found on two cards clicks both.
		for (int i = 0; i < home.flowPager.getChildCount(); i++) {
			if (AppDriver.texts(home.flowPager.getChildAt(i)).contains(shown)) {
				home.flowPager.getChildAt(i).performClick();
			}
		}
	}

	private static void click(View page, int id) {
		page.findViewById(id).performClick();
		// Idling runs the work the click posts to the main looper before the caller asserts on it.
		ShadowLooper.idleMainLooper();
	}

	/** The class of the activity the app asked for last (waiting for it), and its intent. */
	private static Intent started() {
		// peek only waits without consuming; getNextStartedActivity then removes the intent, so
		// repeated calls see successive starts.
		until("started", () -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null);
		return shadowOf(AppDriver.app()).getNextStartedActivity();
	}

	private static String startedClass() {
		return started().getComponent().getClassName();
	}

	private static String toast() {
		until("toast", () -> ShadowToast.getLatestToast() != null);
		String t = ShadowToast.getTextOfLatestToast();
		// Resetting means the next toast() call waits for a new toast instead of returning this
		// one again.
		ShadowToast.reset();
		return t;
	}

	/** The badge (or, for "1238", the tip) of the grid entry, null when hidden. */
	private static String badge(HomeActivity home, String code) {
		// Only the grid's existing child cells are walked. Each cell's GridViewHolder tag maps it
		// to a gridItems position, and the size check skips holders whose position lies past the
		// item list.
		for (int i = 0; i < home.meGridView.getChildCount(); i++) {
			View cell = home.meGridView.getChildAt(i);
			HomeActivity.GridViewHolder h = (HomeActivity.GridViewHolder) cell.getTag();
			if (h.position < home.gridItems.size() && home.gridItems.get(h.position).getCode().equals(code)) {
				TextView t = code.equals("1238") ? h.tipText : h.countText;
				return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
			}
		}
		// A distinct string, not null, so an entry with no cell fails differently from a hidden
		// badge.
		return "no cell";
	}

	private static void page(HomeActivity home, int page) {
		home.setCurrentPage(page);
		// Two seconds of idling let the page change and its scrolling settle before views are
		// read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	private static void shot(Activity a, String name) throws Exception {
		AppDriver.screenshot(a.getWindow().getDecorView(), name);
	}

	@Test
	public void theFirstStartShowsTheFeedAndTheGridLoggedOut() throws Exception {
		HomeActivity home = home();
		// The first start records KEY_GUIDE_FIRSTTIME, so a later start takes the not-first-time
		// path.
		assertTrue(PrefsUtil.get("KEY_GUIDE_FIRSTTIME", home) != null);
		View feed = home.pullDownView;
		// Waiting for two loaded feed pictures as well as the text keeps the screenshot below from
		// catching the feed half drawn.
		until("feed pictures", () -> AppDriver.texts(feed).contains("早餐优惠") && pictures(home.pullDownView) == 2);
		assertEquals(List.of("新品上市", "早餐优惠"), AppDriver.texts(feed));
		// a pull from the top asks again
		Path homeJson = server.dataDir().resolve("superkfc/home.json");
		// Changing the served file means only a fresh request can produce the new text, so the
		// wait below shows that the pull really asked the server again.
		Files.writeString(homeJson, Files.readString(homeJson).replace("早餐优惠", "午餐优惠"));
		long t = SystemClock.uptimeMillis();
		float x = feed.getWidth() / 2f;
		// A 300 px downward drag (y 100 to 400) along the feed's horizontal middle, with 50 ms
		// between events, ending in ACTION_UP.
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 400, 0));
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 400, 0));
		until("feed again", () -> AppDriver.texts(feed).equals(List.of("新品上市", "午餐优惠")));
		assertEquals(6, home.meGridView.getAdapter().getCount());
		assertEquals("[优惠券, 代金券, 网上订餐, 消息]", String.valueOf(AppDriver.texts(home.meGridView)));
		// With no user, the coupon entry "1231" has its count badge hidden.
		assertEquals(null, badge(home, "1231"));

		// logged out: the login bar on the home page, the login text and the plain portrait on the "me" page
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_ll_login).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.home_main_iv_portrait).getVisibility());
		assertEquals("登录 / 注册", text(home, me(home), R.id.home_view_me_tv_login));
		assertEquals("0", text(home, me(home), R.id.home_view_me_tv_kgold));
		shot(home, "superkfc_home_logged_out");
		page(home, 1);
		shot(home, "superkfc_me_logged_out");
		// While logged out, the login text, the portrait and the scan button each open
		// LoginVerify1Activity; every startedClass call consumes one start, so the three checks
		// see the three taps in order.
		click(me(home), R.id.home_view_me_tv_login);
		assertEquals(LoginVerify1Activity.class.getName(), startedClass());
		click(me(home), R.id.home_view_me_iv_portrait);
		assertEquals(LoginVerify1Activity.class.getName(), startedClass());
		click(me(home), R.id.home_view_me_iv_scan);
		assertEquals(LoginVerify1Activity.class.getName(), startedClass());
	}

	/**
	 * Counts feed pictures (ImageViews with id home_item_feed_iv) whose drawable is already a
	 * BitmapDrawable; the instanceof test in the loop condition makes leaf non-group views add 0.
	 */
	private static int pictures(View v) {
		if (v instanceof ImageView && v.getId() == R.id.home_item_feed_iv) {
			return ((ImageView) v).getDrawable() instanceof BitmapDrawable ? 1 : 0;
		}
		int n = 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			n += pictures(((ViewGroup) v).getChildAt(i));
		}
		return n;
	}

	@Test
	public void aSavedCityAndUserStartWithTheirShopCountsAndTheKeptDisplay() throws Exception {
		// One hour ahead, so the kept coupon expiry and flow time are still in the future when
		// home reads them.
		long later = System.currentTimeMillis() + 3600000L;
		PrefsUtil.put("KEY_GUIDE_FIRSTTIME", "1", app());
		DataService.getInstance().saveCity(app(), BEIJING);
		// The kept display JSON is shown before the server answers: orderCount 3 becomes the badge
		// of entry "1235", and the coupon value and the flow title and value fill the two flow
		// cards.
		PrefsUtil.put("HOME_DISPLAY_DATA", "{\"count\":{\"orderCount\":3,\"badgeCount\":2,\"coupon\":{\"expireTime\":" + later
				+ ",\"value\":\"15\"}},\"flow\":{\"badgeCount\":1,\"shopName\":\"西单店\",\"flowTime\":{\"time\":" + later
				+ ",\"title\":\"堂食订单\",\"value\":\"20\"}}}", app());
		logIn();
		HomeActivity home = home();
		View decor = home.getWindow().getDecorView();
		// With the guide flag set, the splash (holding pbDownloading) lies over home at first and
		// is gone after two seconds of idling.
		assertTrue("the splash stays over home", decor.findViewById(R.id.pbDownloading) != null);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(decor.findViewById(R.id.pbDownloading));

		// Server data replaces the kept values: kgold 120, badge 2 on "1231" (coupons), badge 1 on
		// "1245" (voucher), 1 on sendButton (pending order), and a "1238" tip of the city name
		// plus its suffix.
		until("user, kgold and counts", () -> "小明".equals(text(home, me(home), R.id.home_view_me_tv_username))
				&& "120".equals(text(home, me(home), R.id.home_view_me_tv_kgold)) && "2".equals(badge(home, "1231"))
				&& "1".equals(badge(home, "1245")) && "1".equals(text(home.sendButton)) && "北京网上订餐".equals(badge(home, "1238")));
		// No server value replaces the kept orderCount here, so "1235" still shows 3.
		assertEquals("3", badge(home, "1235"));
		assertEquals("北京", text(home, me(home), R.id.home_view_me_tv_city));
		assertEquals("西单店", text(home.shopNameText));
		// Two cards: one built from the kept count's coupon and one from the kept flow.
		assertEquals(2, home.flowPager.getAdapter().getCount());
		assertTrue(AppDriver.texts(home.flowPager).containsAll(List.of("15", "堂食订单", "20")));
		assertEquals(View.GONE, home.findViewById(R.id.home_ll_login).getVisibility());
		until("round portrait", () -> portrait(home) != null && portrait(home).getWidth() > 2);
		Bitmap round = portrait(home);
		// Shifting the ARGB pixel right by 24 bits leaves its alpha. The corner is fully
		// transparent and the centre fully opaque, so the portrait is cropped round.
		assertEquals("corners cut", 0, round.getPixel(0, 0) >>> 24);
		assertEquals(255, round.getPixel(round.getWidth() / 2, round.getHeight() / 2) >>> 24);
		shot(home, "superkfc_home_logged_in");
		page(home, 1);
		shot(home, "superkfc_me_logged_in");
	}

	private static Bitmap portrait(HomeActivity home) {
		ImageView v = (ImageView) home.findViewById(R.id.home_main_iv_portrait);
		// Null until a bitmap has been set, which lets the wait above poll this method.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	@Test
	public void theMePageEntriesOpenTheirScreens() throws Exception {
		logIn();
		HomeActivity home = home();
		View me = me(home);
		// Two flow cards show that the home data has been applied.
		until("cards", () -> home.flowPager.getAdapter().getCount() == 2);
		// the user's detail and kgold, asked for on their own threads, have come too
		assertTrue(AppDriver.awaitQuiet(20000));
		click(me, R.id.home_view_me_iv_mail);
		assertEquals(MsgActivity.class.getName(), startedClass());
		click(me, R.id.home_view_me_iv_pay);
		Intent code = started();
		assertEquals(MycodeActivity.class.getName(), code.getComponent().getClassName());
		// The pay button passes the user's code to MycodeActivity as the JSON "option" extra.
		assertEquals("{\"code\":\"2001000012345678\"}", code.getStringExtra("option"));
		click(me, R.id.home_rl_sendricehouse_2);
		Intent service = started();
		assertEquals(SysContainerActivity.class.getName(), service.getComponent().getClassName());
		// The service page is loaded from the server under its "/kfc" context path.
		assertTrue(service.getStringExtra("url").endsWith("/kfc/superkfc/service2.html"));

		// A card showing "10" opens the coupon screen; the delivery-order card only toasts its
		// shop, title and amount.
		card(home, "10");
		assertEquals(CouponMainActivity.class.getName(), startedClass());
		card(home, "外送订单");
		assertEquals("王府井店 外送订单 ￥38.5", toast());

		// a receipt's code scanned: its kgold goes to the user, once
		click(me, R.id.home_view_me_iv_scan);
		Intent scan = started();
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		// receiveResult delivers the scanner's "result" extra back to home as that request's
		// result. The first scan adds 10 to the user's kgold, 120 + 10 = 130; the same receipt
		// code scanned again is refused with a toast.
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "http://r.example/k?c=A1B2C3"));
		assertEquals("获得K金10", toast());
		assertEquals("130", text(home, me, R.id.home_view_me_tv_kgold));
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "http://r.example/k?c=A1B2C3"));
		assertEquals("该小票的K金已经领取", toast());
	}

	@Test
	public void aCityChosenInTheListIsSavedAndItsShopAndNoticesLoad() throws Exception {
		HomeActivity home = home();
		LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the city is chosen, so the fix simulated later has a
		// provider to arrive through.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(me(home), R.id.home_view_me_ll_1);
		Intent search = started();
		assertEquals(SearchListActivity.class.getName(), search.getComponent().getClassName());
		// The city list is opened with its options JSON, which carries a "hotCity" entry.
		assertTrue(search.getStringExtra("option").contains("\"hotCity\""));
		shadowOf(home).receiveResult(search, Activity.RESULT_OK,
				new Intent().putExtra("result", "{\"citycode\":\"310000\",\"cityName\":\"上海\",\"keywords\":[\"sh\"]}"));
		// The chosen city is saved through DataService and its name becomes the single JPush tag.
		assertEquals("310000", DataService.getInstance().getCity(home, null, 1).getCode());
		assertEquals("上海", text(home, me(home), R.id.home_view_me_tv_city));
		assertEquals(Collections.singleton("上海"), JPushInterface.getTags());
		until("shop", () -> "上海网上订餐".equals(badge(home, "1238")));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		shadowOf(lm).simulateLocation(here);
		// server.received can throw a checked exception, which a BooleanSupplier cannot; returning
		// false keeps polling. Exactly one location report must arrive.
		until("location reported", () -> {
			try {
				return server.received("location").size() == 1;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void theBroadcastsOfTheOtherScreensReachHome() throws Exception {
		// Home is already running when the user is kept, so the user reaches it only through the
		// ACTION_USER_LOGIN broadcast.
		HomeActivity home = home();
		logIn();
		app().sendBroadcast(new Intent("ACTION_USER_LOGIN"));
		until("user, kgold and counts", () -> "小明".equals(text(home, me(home), R.id.home_view_me_tv_username))
				&& "120".equals(text(home, me(home), R.id.home_view_me_tv_kgold)) && "2".equals(badge(home, "1231")));

		DataService.getInstance().saveCity(app(), BEIJING);
		// The city is saved first; the broadcast only tells home to read it again.
		app().sendBroadcast(new Intent("ACTION_CITY_SELECT"));
		until("city and shop", () -> "北京网上订餐".equals(badge(home, "1238")));
		assertEquals("北京", text(home, me(home), R.id.home_view_me_tv_city));

		page(home, 1);
		// ACTION_HOME_BACK returns the pager from the "me" page to page 0.
		app().sendBroadcast(new Intent("ACTION_HOME_BACK"));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(0, ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).getCurrentItem());

		SysContainerActivity container = AppDriver.start(SysContainerActivity.class,
				new Intent().putExtra("url", "about:blank"));
		// Starting SysContainerActivity records it in HomeActivity's static containerActivity,
		// which ACTION_CONTAINER_CLOSE then finishes.
		assertTrue(HomeActivity.containerActivity == container);
		app().sendBroadcast(new Intent("ACTION_CONTAINER_CLOSE"));
		ShadowLooper.idleMainLooper();
		assertTrue(container.isFinishing());
	}

	@Test
	public void overHalfAnHourAwayRestartsAndBackTwiceExits() {
		// A controller, not AppDriver.start, so the test can drive pause and resume itself.
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		c.pause();
		// Writing the background time after pause sets how long home seems to have been away. At
		// 29 minutes nothing is started.
		PrefsUtil.put("KEY_MAIN_BACKGROUNDTIME", String.valueOf(System.currentTimeMillis() - 29 * 60000L), app());
		c.resume();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
		c.pause();
		// At 31 minutes, past half an hour, resume starts MainActivity and finishes home.
		PrefsUtil.put("KEY_MAIN_BACKGROUNDTIME", String.valueOf(System.currentTimeMillis() - 31 * 60000L), app());
		c.resume();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(MainActivity.class.getName(), startedClass());
		assertTrue(c.get().isFinishing());

		HomeActivity home = home();
		// The first back press only toasts and leaves home open; the second, made straight after,
		// finishes it.
		home.onBackPressed();
		assertEquals("再按一次退出示例快餐", toast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void eachPushAlertShowsItsOwnMessage() {
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		for (String alert : new String[] { "第一条通知", "第二条通知" }) {
			// The static alert is set before each pause/resume. Resume shows it as an alert dialog
			// title, and the second pass shows the dialog carries the new alert, not the first.
			cn.jpush.phonegap.JPushPlugin.notificationAlert = alert;
			c.pause().resume();
			assertEquals(alert, String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		}
	}

	@Test
	public void aSessionTheServerNoLongerKnowsLogsOutAndClearsTheUser() throws Exception {
		// A kept user id the server does not know; when home checks the session, the server
		// refuses it and home shows the expiry dialog.
		PrefsUtil.put("superkfc_user", "{\"userId\":\"u9999\",\"nickName\":\"旧用户\"}", app());
		HomeActivity home = home();
		until("dialog", () -> AppDriver.shownDialog() != null);
		assertEquals("你在其他地方登录，或者登录已过期。",
				String.valueOf(shadowOf((android.app.AlertDialog) AppDriver.shownDialog()).getMessage()));
		// Answering the dialog with false still clears the kept user and opens the login screen,
		// and the "me" page returns to its logged-out state.
		AppDriver.answer(AppDriver.shownDialog(), false);
		assertNull(AuthApi.getInstance().getUser(home));
		assertEquals(LoginVerify1Activity.class.getName(), startedClass());
		assertEquals("登录 / 注册", text(home, me(home), R.id.home_view_me_tv_login));
		assertNull(text(home, me(home), R.id.home_view_me_tv_username));
	}

	@Test
	public void withoutTheServerTheKeptDisplayStaysAndTheFeedSaysSo() {
		// The server is stopped before home starts, so every request fails and only the kept
		// display data can fill the screen.
		server.stop();
		PrefsUtil.put("HOME_DISPLAY_DATA", "{\"count\":{\"orderCount\":2,\"badgeCount\":0},\"flow\":{\"badgeCount\":0,"
				+ "\"shopName\":\"国贸店\",\"flowTime\":{\"time\":" + (System.currentTimeMillis() + 3600000L)
				+ ",\"title\":\"外送订单\",\"value\":\"9\"}}}", app());
		HomeActivity home = home();
		assertEquals("无法连接服务器", toast());
		assertEquals(0, home.feedAdapter.getCount());
		assertEquals("国贸店", text(home.shopNameText));
		assertEquals("2", text(home.sendButton));
		// The kept count has no coupon, so only the flow card is built.
		assertEquals(1, home.flowPager.getAdapter().getCount());
	}

	@Test
	public void aSignedAppFailsTheSignatureCheckAndHomeCloses() {
		// The package's signatures are replaced with a single three-byte signature; the check made
		// as home starts fails, and home is finishing straight away.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		assertTrue(home().isFinishing());
	}
}
