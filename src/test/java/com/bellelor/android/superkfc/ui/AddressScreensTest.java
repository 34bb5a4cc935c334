/*
 * Starts AddressMainActivity, AddressListActivity and AddressShopActivity through AppDriver
 * against a local StubServer. Device fixes are fed in through Robolectric's shadow
 * LocationManager, and each test checks the resulting stores, markers, cards, dialogs and started
 * intents. Most tests first keep a city through DataService, since the screens read it; the map
 * and store tests also need the kept shop, so they wait until it is stored. AppDriver.idleUntil
 * runs the main looper until a condition holds, which is how each asynchronous load is awaited,
 * and AppDriver.answer picks a dialog button. CityGeocoder replaces the platform geocoder for the
 * one test that needs a fix placed in a city.
 */
package com.bellelor.android.superkfc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Marker;
import com.bellelor.android.superkfc.vo.NoticeVo;
import com.bellelor.mos.atmobile.uiwidget.SearchListActivity;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.mit.atmobile.kfc.R;

import cn.jpush.android.api.JPushInterface;
import manager.DataService;
import stubserver.StubServer;

/** The other version's store screens: map with cards, nearby list, one store. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddressScreensTest extends AppTest {

	/**
	 * Has the same citycode and cityName keys as a row of the city list, the shape saveCity is
	 * given in SuperkfcApiTest too.
	 */
	private static final String BEIJING = "{\"citycode\":\"110000\",\"cityName\":\"北京\"}";
	/**
	 * Given as a string and compared with the started intent's class name.
	 */
	private static final String CONTAINER = "com.bellelor.android.superkfc.ui.SysContainerActivity";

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

	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static org.robolectric.shadows.ShadowLocationManager locations() {
		// The shadow of the app's own LocationManager, so fixes set here reach the screens the
		// test starts.
		return shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE));
	}

	/** Beijing is the kept city and its shop (with self-order) is kept, as the home screen leaves them. */
	private static void keepBeijingAndItsShop(Activity activity) {
		DataService.getInstance().saveCity(activity, BEIJING);
		DataService.getInstance().requestShops(activity, null);
		// requestShops answers asynchronously; this waits up to 10 seconds for the shop to be
		// stored and fails otherwise.
		assertTrue(AppDriver.idleUntil(() -> DataService.getInstance().dataStore.load() != null, 10000));
	}

	private static List<String> names(List<NoticeVo> stores) {
		List<String> out = new ArrayList<String>();
		for (NoticeVo s : stores) {
			out.add(s.getName());
		}
		return out;
	}

	private static Marker marker(AMap map, String title) {
		for (Marker m : map.getMapScreenMarkers()) {
			if (m.getTitle().equals(title)) {
				return m;
			}
		}
		return null;
	}

	private static View card(AddressMainActivity main, int position) {
		// ViewPager children need not be in page order, so the card is found by the position kept
		// in its MarkerViewHolder tag; null when that page has no view yet.
		for (int i = 0; i < main.viewPager.getChildCount(); i++) {
			View v = main.viewPager.getChildAt(i);
			if (((AddressMainActivity.MarkerViewHolder) v.getTag()).position == position) {
				return v;
			}
		}
		return null;
	}

	private static String started() {
		// Consumes the next started intent, so a later call sees the one after it. Gives null when
		// no activity was started, otherwise the class name followed by the extras.
		Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName() + " " + next.getExtras();
	}

	@Test
	public void theMapShowsTheNearbyStoresAsMarkersAndCards() throws Exception {
		keepBeijingAndItsShop(AppDriver.start(Activity.class, new Intent()));
		// Set before the screen starts so this fix is at hand when it loads. It is the Wangfujing
		// store's own point, hence 0m on its card.
		locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.9139, 116.4108));
		AddressMainActivity main = AppDriver.start(AddressMainActivity.class, new Intent());
		// Three stores from that point; the third, at latitude 39.9088, is the one whose marker is
		// tapped below.
		assertTrue(AppDriver.idleUntil(() -> main.pagerAdapter.getCount() == 3, 10000));
		AMap map = main.mapView.getMap();
		assertEquals(3, map.getMapScreenMarkers().size());
		// The marker of the selected card, titled by its page index, shows the large store icon.
		assertEquals(R.drawable.address_storelarge, marker(map, "0").getIcon().resourceId);
		assertEquals(39.9139, map.getCameraPosition().target.latitude, 1e-9);
		// Shown because the first store offers self-order; the marker tap below hides it for a
		// store that does not.
		assertEquals(View.VISIBLE, main.orderButtonLayout.getVisibility());
		View card = card(main, 0);
		ImageView icon = (ImageView) card.findViewById(R.id.address_item_iv_1);
		assertTrue("icon downloaded", AppDriver.idleUntil(() -> icon.getDrawable() != null, 10000));
		assertTrue(AppDriver.texts(card).containsAll(Arrays.asList("王府井店", "0m", "手机自助点餐", "早餐")));
		AppDriver.screenshot(main.getWindow().getDecorView(), "address_main");

		// a swipe from the strip beside the cards moves the map to the next store
		View strip = main.galleryContainer;
		// Moves left from x 310 by 30 px every 20 ms for five steps, then lifts at 160: a 150 px
		// swipe that turns the pager one page.
		long t = SystemClock.uptimeMillis();
		float y = strip.getHeight() / 2f;
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 310, y, 0));
		for (int i = 1; i <= 5; i++) {
			strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 310 - 30 * i, y, 0));
		}
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 160, y, 0));
		assertTrue(AppDriver.idleUntil(() -> main.viewPager.getCurrentItem() == 1, 10000));
		// The camera follows the current card to the second store's latitude.
		assertEquals(39.9107, map.getCameraPosition().target.latitude, 1e-9);

		// a marker tap shows its card; the store has no self-order
		map.performMarkerClick(marker(map, "2"));
		assertEquals(2, main.viewPager.getCurrentItem());
		assertEquals(39.9088, map.getCameraPosition().target.latitude, 1e-9);
		// The tapped marker now shows the large icon.
		assertEquals(R.drawable.address_storelarge, marker(main.mapView.getMap(), "2").getIcon().resourceId);
		assertEquals(View.INVISIBLE, main.orderButtonLayout.getVisibility());

		// a card opens its store; self-order opens the shop's page for the store
		main.viewPager.setCurrentItem(0, false);
		card(main, 0).performClick();
		// Started intents are read in order: first the shop screen from the card tap, then the
		// container from the order button.
		Intent shop = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(AddressShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("s1", new JSONObject(shop.getStringExtra("store")).getString("storeId"));
		main.orderButtonLayout.performClick();
		Intent order = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(CONTAINER, order.getComponent().getClassName());
		assertTrue(order.getStringExtra("url").endsWith("/superkfc/shop.html?storeId=s1"));
	}

	@Test
	public void storesOfAllCitiesComeNearestFirst() {
		// no city kept: every store, from a fix between Xidan and Wangfujing, nearer Xidan
		locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.9110, 116.3800));
		AddressMainActivity main = AppDriver.start(AddressMainActivity.class, new Intent());
		assertTrue(AppDriver.idleUntil(() -> main.pagerAdapter.getCount() == 4, 10000));
		assertEquals(Arrays.asList("西单店", "王府井店", "国贸店", "人民广场店"), names(main.stores));
		double last = -1;
		for (NoticeVo s : main.stores) {
			// Distances must rise strictly, so a tie fails too.
			assertTrue(s.getDistance() > last);
			last = s.getDistance();
		}
		// The nearest store is 513 m away and shown in metres; the far Shanghai store is shown in
		// km.
		assertEquals("513m", manager.LocationService.getInstance().getDistance(main.stores.get(0)).toString());
		assertTrue(manager.LocationService.getInstance().getDistance(main.stores.get(3)).toString().endsWith("km"));
	}

	@Test
	public void theListPagesTheNearbyStoresWideningTheRingAndSearchesByText() throws Exception {
		DataService.getInstance().saveCity(AppDriver.start(Activity.class, new Intent()), BEIJING);
		AddressListActivity list = AppDriver.start(AddressListActivity.class, new Intent());
		assertEquals("北京", list.cityTextView.getText().toString());
		// simulateLocation hands the fix to listeners now, unlike setLastKnownLocation in the map
		// test, which the screen reads at start.
		locations().simulateLocation(fix(39.9139, 116.4108));
		// page 1 within 3 km, then "more" (tapped, or loaded by itself while the list is short) one ring wider
		// each time, until a ring adds none
		ListView rows = list.pullDownView.getListView();
		// The last adapter row is the "more" footer; the same view is kept and checked throughout.
		TextView more = (TextView) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		// Taps "more" whenever it is offered. Ends once the list exists and the footer is gone,
		// that is, once a ring added no store.
		assertTrue(AppDriver.idleUntil(() -> {
			if (more.getVisibility() == View.VISIBLE && "更多".equals(more.getText().toString())) {
				more.performClick();
			}
			return list.addressList != null && more.getVisibility() == View.GONE;
		}, 10000));
		assertEquals(Arrays.asList("王府井店", "西单店", "国贸店"), names(list.addressList));
		// The radius stopped at 9000 m, past the ring that brought in Guomao at 4.1 km, since the
		// search ends on the first ring that adds none.
		assertEquals(9000.0, list.searchRadius, 0);
		AppDriver.screenshot(list.getWindow().getDecorView(), "address_list");

		// pulled down: a new fix, page 1 again
		list.pullDownView.getListView().setSelection(0);
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 to y 400 within 100 ms.
		list.pullDownView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.pullDownView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.pullDownView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
		// The pull asks for a new fix before reloading; the simulated fix at Guomao then answers
		// it.
		assertTrue("locating again", list.locating);
		locations().simulateLocation(fix(39.9088, 116.4594));
		// Guomao now comes first, the list having restarted from page 1 around the new fix.
		assertTrue(AppDriver.idleUntil(() -> "国贸店".equals(list.addressList.get(0).getName())
				&& more.getVisibility() == View.GONE, 10000));

		// by text
		list.searchEditText.setText("西单");
		// The search icon runs the text search on what was typed.
		list.findViewById(R.id.address_list_iv_12).performClick();
		assertTrue(AppDriver.idleUntil(() -> list.addressList.size() == 1, 10000));
		assertEquals("西单店", list.addressList.get(0).getName());
		assertTrue(AppDriver.texts(rows).contains("北京市西城区西单北大街120号"));
		rows.getChildAt(1).performClick();
		Intent shop = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(AddressShopActivity.class.getName(), shop.getComponent().getClassName());
		// The started store JSON carries the Xidan id s2.
		assertTrue(shop.getStringExtra("store").contains("\"s2\""));
	}

	/** A device geocoder that places fixes south of 35°N in Shanghai, the others in Beijing. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Reports a geocoder as present so the app asks it for the fix's city.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.CHINA);
			// Latitude 35 splits the two cities: 31.2323 lands in Shanghai, 39.9139 in Beijing.
			a.setLocality(lat < 35 ? "上海" : "北京");
			a.setAddressLine(0, a.getLocality() + "市");
			return Collections.singletonList(a);
		}
	}

	@Test
	@Config(shadows = CityGeocoder.class)
	public void aFixInAnotherCityOffersToSwitchTheCity() {
		DataService.getInstance().saveCity(AppDriver.start(Activity.class, new Intent()), BEIJING);
		AddressListActivity list = AppDriver.start(AddressListActivity.class, new Intent());
		locations().simulateLocation(fix(31.2323, 121.4750));
		// The kept city is Beijing but the fix is placed in Shanghai, so the screen asks whether
		// to switch.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.shownDialog() != null, 10000));
		assertTrue(AppDriver.texts(AppDriver.shownDialog().getWindow().getDecorView())
				.contains("定位你所在的城市为上海，是否切换当前城市为上海？"));
		// false picks the switch button here, as its label shows.
		AppDriver.answer(AppDriver.shownDialog(), false); // 【切换】
		assertEquals("上海", list.cityTextView.getText().toString());
		assertEquals("310000", DataService.getInstance().getCity(list, null, 1).getCode());
		// Switching also replaces the push tags with the new city and broadcasts the selection.
		assertEquals(Collections.singleton("上海"), JPushInterface.getTags());
		assertEquals("ACTION_CITY_SELECT", shadowOf(AppDriver.app()).getBroadcastIntents().get(0).getAction());
		assertTrue(AppDriver.idleUntil(() -> list.addressList != null, 10000));
		// The list reloads for Shanghai, whose only store is this one.
		assertEquals(Arrays.asList("人民广场店"), names(list.addressList));

		// another screen: keeping Beijing searches near the fix all the same
		DataService.getInstance().saveCity(list, BEIJING);
		AddressListActivity kept = AppDriver.start(AddressListActivity.class, new Intent());
		locations().simulateLocation(fix(31.2323, 121.4750));
		assertTrue(AppDriver.idleUntil(() -> AppDriver.shownDialog() != null, 10000));
		// true keeps the city. The search still runs around the fix, so the Shanghai store is
		// listed while the label stays Beijing.
		AppDriver.answer(AppDriver.shownDialog(), true); // 【 不切换】
		assertTrue(AppDriver.idleUntil(() -> kept.addressList != null, 10000));
		assertEquals(Arrays.asList("人民广场店"), names(kept.addressList));
		assertEquals("北京", kept.cityTextView.getText().toString());
	}

	@Test
	public void theCityPickedInTheCityListReloadsTheListAndThePushTags() {
		DataService.getInstance().saveCity(AppDriver.start(Activity.class, new Intent()), BEIJING);
		// A Shanghai fix is at hand, so the list has a place to search from once the city changes.
		locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.2323, 121.4750));
		AddressListActivity list = AppDriver.start(AddressListActivity.class, new Intent());
		// Opens the city list for a result.
		list.findViewById(R.id.address_list_ll_7).performClick();
		assertTrue(AppDriver.idleUntil(() -> shadowOf(list).peekNextStartedActivityForResult() != null, 10000));
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		SearchListActivity cities = (SearchListActivity) AppDriver.followStarted();
		assertTrue(AppDriver.texts(cities.getWindow().getDecorView()).contains("上海"));
		((android.widget.EditText) cities.findViewById(R.id.search_edit)).setText("sh");
		// Filters the city list by text and waits for Beijing to drop out. Its return value is not
		// checked, so the tap below follows either way.
		AppDriver.idleUntil(() -> !AppDriver.texts(cities.getWindow().getDecorView()).contains("北京"), 10000);
		((ListView) cities.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// Robolectric does not hand back results by itself, so the city list's result code and
		// intent are delivered to the list screen here.
		shadowOf(list).receiveResult(request, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("上海", list.cityTextView.getText().toString());
		assertEquals(Collections.singleton("上海"), JPushInterface.getTags());
		// An alias is set along with the tags.
		assertNotNull(JPushInterface.getAlias());
		assertTrue(AppDriver.idleUntil(() -> list.addressList != null, 10000));
		assertEquals(Arrays.asList("人民广场店"), names(list.addressList));
	}

	@Test
	public void theStorePageShowsTheStoreAndItsServices() throws Exception {
		keepBeijingAndItsShop(AppDriver.start(Activity.class, new Intent()));
		// A distance of 1250 m, shown below as 1.3km: rounded to one decimal.
		String store = "{\"storeId\":\"s1\",\"name\":\"王府井店\",\"address\":\"北京市东城区王府井大街1号\","
				+ "\"latitude\":39.9139,\"longitude\":116.4108,\"distance\":1250,\"items\":["
				+ "{\"name\":\"手机自助点餐\",\"iconUrl\":\"superkfc/service.png\"},"
				+ "{\"name\":\"早餐\",\"iconUrl\":\"superkfc/service.png\"}]}";
		AddressShopActivity shop = AppDriver.start(AddressShopActivity.class,
				new Intent().putExtra("store", store));
		assertTrue(AppDriver.texts(shop.getWindow().getDecorView()).containsAll(
				Arrays.asList("王府井店", "北京市东城区王府井大街1号", "1.3km", "手机自助点餐", "早餐")));
		// The second service's icon is downloaded from its iconUrl.
		assertTrue(AppDriver.idleUntil(() -> ((ImageView) shop.iconContainer.getChildAt(1)
				.findViewById(R.id.address_item_iv_1)).getDrawable() != null, 10000));
		AppDriver.screenshot(shop.getWindow().getDecorView(), "address_shop");

		// The service at index 1 has no page, so nothing starts.
		shop.iconContainer.getChildAt(1).performClick(); // 早餐: no page
		assertNull(started());
		// The self-order service opens the container.
		shop.iconContainer.getChildAt(0).performClick(); // 手机自助点餐
		assertTrue(started().startsWith(CONTAINER));
		// Visible because the kept shop has self-order.
		assertEquals(View.VISIBLE, shop.orderButtonLayout.getVisibility());
		shop.orderButtonLayout.performClick();
		Intent order = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertTrue(order.getStringExtra("url").endsWith("/superkfc/shop.html?storeId=s1"));
		// The back button finishes the screen.
		shop.findViewById(R.id.common_iv_back).performClick();
		assertTrue(shop.isFinishing());
	}

	/** The texts of the alert on screen, once there is one. */
	private static List<String> alert() {
		// Waits up to 10 seconds for a dialog and fails if none shows. Then it answers true, so
		// the dialog is gone before the next step.
		assertTrue(AppDriver.idleUntil(() -> AppDriver.shownDialog() != null, 10000));
		List<String> texts = AppDriver.texts(AppDriver.shownDialog().getWindow().getDecorView());
		AppDriver.answer(AppDriver.shownDialog(), true);
		return texts;
	}

	@Test
	public void withoutAFixNothingLoadsAndAServerFailureIsAlerted() {
		AddressMainActivity main = AppDriver.start(AddressMainActivity.class, new Intent());
		// No fix is set or simulated, so nothing loads and the screen just goes quiet.
		assertTrue(AppDriver.awaitQuiet(10000));
		assertEquals(0, main.pagerAdapter.getCount());
		assertTrue(main.mapView.getMap().getMapScreenMarkers().isEmpty());
		assertNull(AppDriver.shownDialog());

		// the fix comes while the server is down
		server.stop();
		locations().simulateLocation(fix(39.9139, 116.4108));
		// The map screen alerts a store load failure and keeps no cards.
		assertTrue(alert().contains("门店信息加载失败，请稍后再试"));
		assertEquals(0, main.pagerAdapter.getCount());

		// The list screen reports the same outage with its own message and leaves addressList
		// null.
		AddressListActivity list = AppDriver.start(AddressListActivity.class, new Intent());
		locations().simulateLocation(fix(39.9139, 116.4108));
		assertTrue(alert().contains("无法连接服务器"));
		assertNull(list.addressList);
	}
}
