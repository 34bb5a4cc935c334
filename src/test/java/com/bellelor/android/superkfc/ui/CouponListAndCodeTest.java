/*
 * Drives CouponMainActivity, whose tabs each load coupons from a local StubServer, and
 * MycodeActivity, which draws a member code. Tests change the server's coupons.json between steps.
 * This proves that a tab picked again, or a pull on the list, reloads from the server instead of
 * reusing what it showed. Favourites tapped on one screen must show on the next one opened. The
 * member code is checked by decoding its QR bitmap with ZXing.
 */
package com.bellelor.android.superkfc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.mit.atmobile.kfc.R;

import stubserver.StubServer;

/** The other version's coupon list and member code screens, with the stand-in server's data. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponListAndCodeTest extends AppTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"), Files.createTempDirectory("data")),
				Integer.getInteger("stub.server.port", 18080), "/kfc").start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private CouponMainActivity open() {
		CouponMainActivity main = AppDriver.start(CouponMainActivity.class, new Intent());
		// The screen counts as ready only once coupons are loaded, the loading dialog is dismissed
		// and all three category views are in place.
		assertTrue(AppDriver.idleUntil(() -> main.coupons != null && main.loadingDialog == null
				&& main.categoryContainer.getChildCount() == 3, 10000));
		return main;
	}

	private static List<String> ids(CouponMainActivity main) {
		List<String> ids = new ArrayList<String>();
		for (com.bellelor.android.superkfc.vo.Coupon c : main.coupons) {
			ids.add(c.getCouponId());
		}
		return ids;
	}

	private static View row(CouponMainActivity main, int i) {
		ListView list = main.pullDownView.getListView();
		// Turns a coupon index into a child index: with one header and the first row in sight,
		// coupon 0 is child 1. Gives null for a row out of sight.
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static void tap(View v) {
		v.performClick();
		// Runs what the click posted to the main looper before the test reads the outcome.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	private static int shownResource(View icon) {
		// The resource id the shown drawable was made from, which tells the gray and red favourite
		// icons apart.
		return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void couponsByTabWithPicturesRefreshAndDetail() throws Exception {
		CouponMainActivity main = open();
		// eat in first, with its categories; an expired coupon is not offered
		assertEquals(List.of("c1", "c2"), ids(main));
		assertEquals(View.VISIBLE, main.categoryLayout.getVisibility());
		assertEquals("汉堡", ((TextView) main.categoryContainer.getChildAt(1).findViewById(R.id.coupon_item_tv_1)).getText().toString());
		// Waits for the first row's picture to be a bitmap and for two gray category bitmaps to be
		// made.
		assertTrue(AppDriver.idleUntil(() -> row(main, 0) != null && ((ImageView) row(main, 0).findViewById(R.id.coupon_detail_iv_1))
				.getDrawable() instanceof BitmapDrawable && main.grayCategoryBitmaps.size() == 2, 10000));
		assertTrue(AppDriver.texts(main.pullDownView).containsAll(List.of("香辣鸡腿堡 立减3元", "15.5", "2030-12-31")));
		AppDriver.screenshot(main.getWindow().getDecorView(), "CouponMainActivity");

		// The picture opens the detail screen with the coupon as JSON.
		tap(row(main, 0).findViewById(R.id.coupon_detail_iv_1));
		Intent detail = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("c1", new JSONObject(detail.getStringExtra("coupon")).getString("couponId"));

		tap(main.findViewById(R.id.coupon_iv_bak_takeaway));
		// The takeaway tab hides the category bar and swaps the tab icons.
		assertTrue(AppDriver.idleUntil(() -> ids(main).equals(List.of("c2", "c3")) && main.loadingDialog == null, 10000));
		assertEquals(View.GONE, main.categoryLayout.getVisibility());
		assertEquals(View.VISIBLE, main.takeawayIcon.getVisibility());
		assertEquals(View.GONE, main.noweatIcon.getVisibility());
		// a takeaway coupon asks a user who is not logged in to log in first
		View use = row(main, 1).findViewById(R.id.coupon_bt_1);
		assertEquals(View.VISIBLE, use.getVisibility());
		tap(use);
		// No one is logged in, so using the coupon starts the login screen.
		assertEquals(LoginVerify1Activity.class.getName(),
				shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName());

		tap(main.findViewById(R.id.coupon_iv_bak_buffetmeal));
		assertTrue(AppDriver.idleUntil(() -> ids(main).equals(List.of("c4")), 10000));
		// a tab chosen again loads anew
		Path data = server.dataDir().resolve("superkfc/coupons.json");
		// The coupon listed only under [11] is also put under 13, so it joins the buffet tab, but
		// only once that tab loads again from the server.
		Files.writeString(data, Files.readString(data).replace("\"tppids\":[11]", "\"tppids\":[11,13]"));
		tap(main.findViewById(R.id.coupon_iv_bak_noweat));
		assertTrue(AppDriver.idleUntil(() -> ids(main).equals(List.of("c1", "c2")), 10000));
		assertEquals(View.VISIBLE, main.categoryLayout.getVisibility());
		// and so does a pull on the list
		tap(main.findViewById(R.id.coupon_iv_bak_buffetmeal));
		// The buffet tab has reloaded: c1 joined through [11,13].
		assertTrue(AppDriver.idleUntil(() -> ids(main).equals(List.of("c1", "c4")), 10000));
		// Only the exact text [13] matches, so c4 moves to 12 while c1's [11,13] stays. The pull
		// then leaves c1 alone.
		Files.writeString(data, Files.readString(data).replace("\"tppids\":[13]", "\"tppids\":[12]"));
		CouponScreensTest.pullDown(main.pullDownView);
		assertTrue(AppDriver.idleUntil(() -> ids(main).equals(List.of("c1")) && main.loadingDialog == null, 10000));
		// The list stays visible after the pull.
		assertEquals(View.VISIBLE, main.pullDownView.getListView().getVisibility());
	}

	@Test
	public void aCategoryFiltersAndFavouritesAreKept() {
		CouponMainActivity main = open();
		View snacks = main.categoryContainer.getChildAt(2);
		// Category 2 filters eat-in down to c2.
		tap(snacks.findViewById(R.id.coupon_item_iv_1));
		assertTrue(AppDriver.idleUntil(() -> ids(main).equals(List.of("c2")), 10000));
		// The picked category's label turns red and the others take the off color.
		assertEquals(main.getResources().getColor(R.color.superkfc_red),
				((TextView) snacks.findViewById(R.id.coupon_item_tv_1)).getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.superkfc_dot_off),
				((TextView) main.categoryContainer.getChildAt(1).findViewById(R.id.coupon_item_tv_1)).getCurrentTextColor());
		// another tab shows all its coupons
		tap(main.findViewById(R.id.coupon_iv_bak_takeaway));
		assertTrue(AppDriver.idleUntil(() -> ids(main).equals(List.of("c2", "c3")), 10000));

		View favourite = row(main, 0).findViewById(R.id.coupon_detail_iv_2);
		// Row 0 on takeaway is c2, not yet a favourite.
		assertEquals(R.drawable.favourite_gray, shownResource(favourite));
		tap(favourite);
		assertEquals(R.drawable.favourite_red, shownResource(favourite));
		// A fresh screen opens on eat-in, where c2 is row 1. Its red icon shows the favourite was
		// kept by coupon, while c1 at row 0 stays gray.
		CouponMainActivity again = open();
		assertTrue(AppDriver.idleUntil(() -> row(again, 1) != null, 10000));
		assertEquals(R.drawable.favourite_red, shownResource(row(again, 1).findViewById(R.id.coupon_detail_iv_2)));
		assertEquals(R.drawable.favourite_gray, shownResource(row(again, 0).findViewById(R.id.coupon_detail_iv_2)));
		// A second tap removes the favourite.
		tap(row(again, 1).findViewById(R.id.coupon_detail_iv_2));
		assertEquals(R.drawable.favourite_gray, shownResource(row(again, 1).findViewById(R.id.coupon_detail_iv_2)));
	}

	@Test
	public void noCouponsShowTheEmptyList() throws Exception {
		Path data = server.dataDir().resolve("superkfc/coupons.json");
		String json = Files.readString(data, StandardCharsets.UTF_8);
		// Cuts the file at the coupons key and closes it with an empty array, which relies on
		// coupons being the object's last key.
		Files.writeString(data, json.substring(0, json.indexOf("\"coupons\"")) + "\"coupons\":[]}");
		CouponMainActivity main = open();
		assertEquals(0, main.coupons.size());
		assertEquals(View.VISIBLE, main.emptyLayout.getVisibility());
		assertEquals(View.GONE, main.listLayout.getVisibility());
		// An empty load still counts as loaded, with coupons as an empty list, and the empty
		// layout replaces the list.
		assertTrue(AppDriver.texts(main.emptyLayout).contains(main.getString(R.string.coupon_empty)));
	}

	@Test
	public void theMemberCodeShowsTheCardNumberBarcodeAndReadableQrAtFullBrightness() throws Exception {
		MycodeActivity code = AppDriver.start(MycodeActivity.class,
				new Intent().putExtra("option", new JSONObject().put("code", "2001000012345678").toString()));
		// The 16-digit code is shown in groups of four.
		assertEquals("2001 0000 1234 5678", code.codeText.getText().toString());
		Bitmap bars = ((BitmapDrawable) code.codeImage.getDrawable()).getBitmap();
		// The barcode bitmap is exactly getCodeSize() wide.
		assertEquals(code.getCodeSize().intValue(), bars.getWidth());
		Bitmap qr = ((BitmapDrawable) code.qrImage.getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// The QR pixels, read back through ZXing, give the code itself.
		assertEquals("2001000012345678", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
		// The screen forces full brightness, keeps the screen on and holds a wake lock while
		// shown.
		assertEquals(1f, code.getWindow().getAttributes().screenBrightness, 0.001f);
		assertTrue((code.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		AppDriver.screenshot(code.getWindow().getDecorView(), "MycodeActivity");

		// The button closes the screen.
		tap(code.findViewById(R.id.mycode_main_bt_1));
		assertTrue(code.isFinishing());
	}
}
