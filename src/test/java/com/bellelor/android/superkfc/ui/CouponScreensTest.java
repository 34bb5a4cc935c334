/*
 * Checks CouponDetailActivity, SysImageShowActivity and MsgActivity against a local StubServer.
 * The server field is static so the static helpers can build URLs from its port;
 * CouponListAndCodeTest also calls pullDown. Screens are started through AppDriver, and the
 * intents they start are read back one at a time with started(). The message test logs a user in
 * first and waits for the read mark to reach the server before pulling the list down.
 */
package com.bellelor.android.superkfc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellelor.mos.atmobile.uiwidget.ImageShowActivity;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.mit.atmobile.kfc.R;

import manager.AuthApi;
import stubserver.StubServer;

/** The other version's coupon detail, image and message screens, with the stand-in server's data. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponScreensTest extends AppTest {

	/**
	 * Replaced by each test's startServer, so onServer always uses the current test's port.
	 */
	static StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"), Files.createTempDirectory("data")),
				Integer.getInteger("stub.server.port", 18080), "/kfc").start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static String onServer(String path) {
		// Prefixes the path with the loopback host, the server's current port and the /kfc
		// context.
		return "http://127.0.0.1:" + server.port() + "/kfc/" + path;
	}

	static Intent started() {
		// Consumes the next started intent; null when none was started.
		return shadowOf(AppDriver.app()).getNextStartedActivity();
	}

	static boolean imageShown(ImageView v) {
		// True only once a bitmap is set, not while another kind of drawable is shown.
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
	}

	/** The user u1001 as a log in keeps it. */
	static void logIn() {
		Activity a = AppDriver.start(Activity.class, new Intent());
		// Fetches u1001 with no listener and waits until the user is stored, which later screens
		// read as logged in.
		AuthApi.getInstance().requestUserDetail(a, "u1001", null);
		assertTrue(AppDriver.idleUntil(() -> AuthApi.getInstance().getUser(a) != null, 10000));
	}

	/** A finger pulling the view down from its top. */
	static void pullDown(View v) {
		long t = SystemClock.uptimeMillis();
		// Drags from y 5 to y 400 within 100 ms; the view must already be at its top for this to
		// pull instead of scroll.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	@Test
	public void detailShowsTheCouponByTypeAndOpensItsImage() throws Exception {
		// tppids 12 gives a button that opens the first service page.
		JSONObject coupon = new JSONObject().put("couponId", "c3").put("note", "外送套餐").put("title", "外送双人餐")
				.put("url", onServer("superkfc/burger.png")).put("endTime", 1924905600000L).put("price", "59")
				.put("tppids", new org.json.JSONArray().put(12));
		CouponDetailActivity shown = AppDriver.start(CouponDetailActivity.class,
				new Intent().putExtra("coupon", coupon.toString()));
		CouponDetailActivity detail = shown;
		View button = detail.findViewById(R.id.coupon_bt_1);
		assertEquals("外送套餐", ((TextView) detail.findViewById(R.id.coupon_detail_tv_3)).getText().toString());
		// The label for this type comes from coupon_tv_15_1.
		assertEquals(detail.getString(R.string.coupon_tv_15_1),
				((TextView) detail.findViewById(R.id.coupon_tv_15)).getText().toString());
		assertTrue(AppDriver.texts(detail.getWindow().getDecorView()).containsAll(
				java.util.Arrays.asList("外送双人餐", "59", "2030-12-31")));
		assertEquals(View.VISIBLE, button.getVisibility());
		assertTrue(AppDriver.idleUntil(() -> imageShown(shown.couponImageView), 10000));
		AppDriver.screenshot(detail.getWindow().getDecorView(), "CouponDetailActivity");

		// The image screen gets the picture's URL and the coupon's note as its title.
		detail.couponImageView.performClick();
		Intent image = started();
		assertEquals(ImageShowActivity.class.getName(), image.getComponent().getClassName());
		JSONObject file = new JSONObject(image.getStringExtra("option")).getJSONArray("files").getJSONObject(0);
		assertEquals(onServer("superkfc/burger.png"), file.getString("url"));
		assertEquals("外送套餐", file.getString("title"));
		button.performClick();
		// The button opens service1.html in the container.
		assertEquals(onServer("superkfc/service1.html"), started().getStringExtra("url"));

		// an eat-in coupon has no button; a buffet one opens the second service
		coupon.put("tppids", new org.json.JSONArray().put(11));
		CouponDetailActivity eatIn = AppDriver.start(CouponDetailActivity.class, new Intent().putExtra("coupon", coupon.toString()));
		// tppids 11 hides the button but keeps its space.
		assertEquals(View.INVISIBLE, eatIn.findViewById(R.id.coupon_bt_1).getVisibility());
		coupon.put("tppids", new org.json.JSONArray().put(13));
		CouponDetailActivity buffet = AppDriver.start(CouponDetailActivity.class, new Intent().putExtra("coupon", coupon.toString()));
		buffet.findViewById(R.id.coupon_bt_1).performClick();
		// tppids 13 opens service2.html instead.
		assertEquals(onServer("superkfc/service2.html"), started().getStringExtra("url"));
	}

	@Test
	public void imageShowScalesThePictureToTheWidthAndSavesIt() throws Exception {
		SysImageShowActivity show = AppDriver.start(SysImageShowActivity.class, new Intent().putExtra("option",
				new JSONObject().put("name", "新品汉堡").put("pic", "superkfc/burger.png").toString()));
		assertEquals("新品汉堡", ((TextView) show.findViewById(R.id.coupon_main_tv1)).getText().toString());
		assertTrue(AppDriver.idleUntil(() -> show.bitmap != null, 10000));
		int width = show.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, show.image.getLayoutParams().width);
		// The picture spans the screen width and keeps its aspect ratio with integer division: a
		// 200x100 bitmap on a 1080 px screen gets height 100*1080/200 = 540.
		assertEquals(show.bitmap.getHeight() * width / show.bitmap.getWidth(), show.image.getLayoutParams().height);
		AppDriver.screenshot(show.getWindow().getDecorView(), "SysImageShowActivity");

		// Saving the picture ends in a dialog with the saved message.
		show.findViewById(R.id.sys_imageshow_tv2).performClick();
		assertTrue(AppDriver.idleUntil(() -> AppDriver.shownDialog() != null, 10000));
		assertTrue(AppDriver.texts(AppDriver.shownDialog().getWindow().getDecorView())
				.contains(show.getString(R.string.imageshow_saved)));
	}

	@Test
	public void messagesPageWithMoreAndOpenTheirPagesMarkedRead() throws Exception {
		// Messages need a logged-in user.
		logIn();
		MsgActivity msg = AppDriver.start(MsgActivity.class, new Intent());
		ListView list = msg.pullDownView.getListView();
		// the server's pages hold two: the "more" row asks for the rest by itself while it is in sight
		assertTrue(AppDriver.idleUntil(() -> msg.messages.size() == 3, 10000));
		assertTrue(AppDriver.texts(list).containsAll(java.util.Arrays.asList("K金到账", "本周新券", "订单已送达")));
		assertFalse(AppDriver.texts(list).toString().contains("更多"));
		AppDriver.screenshot(msg.getWindow().getDecorView(), "MsgActivity");

		// the tapped row shows its detail button, which marks it read and opens its page
		list.performItemClick(list.getChildAt(1), 1, 1);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		View detail = list.getChildAt(1).findViewById(R.id.msg_item_bt_1);
		assertEquals(View.VISIBLE, detail.getVisibility());
		// The detail button marks the message read and opens its page in the container.
		detail.performClick();
		Intent page = started();
		assertEquals("com.bellelor.android.superkfc.ui.SysContainerActivity", page.getComponent().getClassName());
		assertEquals(onServer("superkfc/news.html"), page.getStringExtra("url"));

		// pulled down once the server has the read mark: the list starts again from the server's pages,
		// "more" asking for the rest as before
		assertTrue(AppDriver.awaitQuiet(10000));
		pullDown(msg.pullDownView);
		assertTrue(AppDriver.idleUntil(() -> msg.messages.size() == 3, 10000));
		// After the reload the first message comes back read and the second unread.
		assertTrue(msg.messages.get(0).isRead());
		assertFalse(msg.messages.get(1).isRead());
	}
}
