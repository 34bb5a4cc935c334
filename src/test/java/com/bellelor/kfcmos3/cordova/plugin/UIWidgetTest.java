/*
 * Runs YumUIWidget actions and NativeUIWidget's openSearchList in the container, drives the
 * dialogs and activities they open through their views, and checks the results posted back. Search
 * list screens are followed with AppDriver.followStarted, and their result is handed to the caller
 * with receiveResult, keeping the intent peeked before the screen was followed. Native graphics
 * mode lets AppDriver.screenshot draw the screens it saves. districtFetch finds the search list's
 * background district request by its stack frames, so a test can wait for that request or join it.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellelor.mos.atmobile.uiwidget.Content;
import com.bellelor.mos.atmobile.uiwidget.SearchListActivity;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.cordova.plugin.NativeUIWidget;
import com.hp.smartmobile.service.ServiceAgentAct;
import com.hp.smartmobile.ui.SearchListAct;

import stubserver.Json;

/**
 * YumUIWidget and the NativeUIWidget actions it inherits, with the dialogs and screens they
 * open. Screenshots: target/screenshots/time_picker, search_list_districts, sm_searchlist.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIWidgetTest extends ContainerTest {

	/**
	 * A fragment spliced into the openSearchList arguments: one hot city and three items, each
	 * with a city code and lower-case keywords.
	 */
	private static final String CITIES = "hotCity:[{text:'Beijing',citycode:'110000',keywords:['beijing','bj']}],"
			+ "items:[{text:'Beijing',citycode:'110000',keywords:['beijing','bj']},"
			+ "{text:'Shanghai',citycode:'310000',keywords:['shanghai','sh']},"
			+ "{text:'Guangzhou',citycode:'440100',keywords:['guangzhou','gz']}]";

	private static List<String> texts(Activity a) {
		return AppDriver.texts(a.getWindow().getDecorView());
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	/** The search list's district fetch in flight, or null. */
	private static Thread districtFetch() {
		// Every live thread's stack is scanned for a frame in one of SearchListActivity's nested
		// or anonymous classes, and the first match is returned; the thread can still end right
		// after it is found.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : t.getStackTrace()) {
				if (frame.getClassName().startsWith(SearchListActivity.class.getName() + "$")) {
					return t;
				}
			}
		}
		return null;
	}

	private static String time(Dialog d) {
		// Reads the picker's hour and minute texts as shown, joined by a colon, for example
		// "11:15".
		return ((TextView) d.findViewById(R.id.hour_txt)).getText() + ":"
				+ ((TextView) d.findViewById(R.id.minute_txt)).getText();
	}

	@Test
	public void busyMessageMenuAndComboBoxAnswerTheirCalls() throws Exception {
		List<PluginResult> busy = exec("YumUIWidget", "startBusy", "[{caption:'Wait', cancelable:true}]");
		ProgressDialog progress = (ProgressDialog) AppDriver.shownDialog();
		assertTrue(AppDriver.texts(progress.getWindow().getDecorView()).contains("Wait"));
		progress.cancel();
		AppDriver.idleUntil(() -> !busy.isEmpty(), 10000);
		// A cancelable busy dialog answers its pending call with -2 when it is cancelled.
		assertEquals(-2, result(busy.get(0)).getInt("result"));

		// A busy dialog that can't be cancelled answers nothing when it opens; stopBusy closes it
		// and answers OK.
		assertTrue(exec("YumUIWidget", "startBusy", "[{caption:'Wait'}]").isEmpty());
		Dialog fixed = AppDriver.shownDialog();
		assertEquals(PluginResult.Status.OK.ordinal(), exec("YumUIWidget", "stopBusy", "[]").get(0).getStatus());
		assertFalse(fixed.isShowing());

		exec("YumUIWidget", "showInstantMessage", "[{content:'Added to the cart', duration:3000}]");
		assertEquals("Added to the cart", ShadowToast.getTextOfLatestToast());
		// A duration of 3000 is shown as a long toast.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

		List<PluginResult> menu = exec("YumUIWidget", "showPopupMenu", "[{title:'Share', items:[{caption:'Weibo'},{caption:'WeChat'}]}]");
		shadowOf((AlertDialog) AppDriver.shownDialog()).clickOnItem(1);
		// The answer is the zero-based index of the clicked item, so the second item gives 1.
		assertEquals(1, result(menu.get(0)).getInt("content"));

		List<PluginResult> combo = exec("YumUIWidget", "showComboBox", "[{title:'Size', items:[{caption:'S'},{caption:'M'},{caption:'L'}]}]");
		AlertDialog box = (AlertDialog) AppDriver.shownDialog();
		shadowOf(box).clickOnItem(2);
		assertEquals(2, result(combo.get(0)).getInt("content"));
		assertFalse(box.isShowing());
	}

	@Test
	public void timePickerKeepsToItsLimitsAndSteps() throws Exception {
		List<PluginResult> set = exec("YumUIWidget", "showTimePicker",
				"[{hourOfDay:11, minute:15, step:15, starttime:'today 11:15', endtime:'today 13:45'}]");
		// The first answer only keeps the callback open, so the chosen time arrives later as the
		// second result.
		assertEquals(PluginResult.Status.NO_RESULT.ordinal(), set.get(0).getStatus());
		assertTrue(set.get(0).getKeepCallback());
		Dialog picker = AppDriver.shownDialog();
		AppDriver.idleUntil(() -> time(AppDriver.shownDialog()).equals("11:15"), 10000);
		AppDriver.screenshot(picker.getWindow().getDecorView(), "time_picker");
		assertEquals("11:15", time(picker));
		click(picker, R.id.minute_minus_btn);
		assertEquals("11:15", time(picker));
		for (int i = 0; i < 3; i++) {
			// From 11:15 with an end of 13:45, two hour steps give 12:15 and 13:15; a third would
			// pass the end, so it is ignored.
			click(picker, R.id.hour_plus_btn);
		}
		assertEquals("13:15", time(picker));
		for (int i = 0; i < 3; i++) {
			// Minutes move in steps of 15: 13:30, then 13:45, and 14:00 would pass the end, so the
			// display stays at 13:45.
			click(picker, R.id.minute_plus_btn);
		}
		assertEquals("13:45", time(picker));
		for (int i = 0; i < 3; i++) {
			// Going down: 12:45, then 11:45, and 10:45 would fall before the 11:15 start, so the
			// display stays at 11:45.
			click(picker, R.id.hour_minus_btn);
		}
		assertEquals("11:45", time(picker));
		click(picker, R.id.time_set_btn);
		assertEquals("{\"hourOfDay\":11,\"minute\":45}", result(set.get(1)).getString("content"));
		assertFalse(picker.isShowing());

		// a start later than the given time: the picker opens at the start's hour
		List<PluginResult> late = exec("YumUIWidget", "showTimePicker", "[{hourOfDay:10, minute:30, starttime:'today 11:15'}]");
		picker = AppDriver.shownDialog();
		// Given 10:30 with a start of 11:15, the hour is raised to the start's 11 while the minute
		// 30 is kept, giving 11:30.
		assertEquals("11:30", time(picker));
		click(picker, R.id.time_set_btn);
		assertEquals("{\"hourOfDay\":11,\"minute\":30}", result(late.get(1)).getString("content"));

		// a start before the given time: the given time is the minimum; cancel answers -2
		List<PluginResult> cancel = exec("YumUIWidget", "showTimePicker", "[{hourOfDay:10, minute:30, starttime:'today 9:00'}]");
		picker = AppDriver.shownDialog();
		// With a 9:00 start below the given 10:30, the given time is the lower limit, so neither
		// step down moves the display.
		click(picker, R.id.minute_minus_btn);
		click(picker, R.id.hour_minus_btn);
		assertEquals("10:30", time(picker));
		click(picker, R.id.cancel_btn);
		AppDriver.idleUntil(() -> cancel.size() > 1, 10000);
		assertEquals(-2, result(cancel.get(1)).getInt("result"));
	}

	@Test
	public void searchListReturnsTheChosenCityOrDistrict() throws Exception {
		List<PluginResult> first = exec("YumUIWidget", "openSearchList", "[{title:'City', orderType:1, citycode:'', " + CITIES + "}]");
		// Peeking leaves the intent queued for followStarted, and it is kept to pair the result
		// with this request.
		Intent cityRequest = shadowOf(main).peekNextStartedActivity();
		SearchListActivity cities = (SearchListActivity) AppDriver.followStarted();
		assertEquals(Arrays.asList("City", "Hot cities", "Beijing", "B", "Beijing", "G", "Guangzhou", "S", "Shanghai"),
				texts(cities));
		EditText search = (EditText) cities.findViewById(R.id.search_edit);
		search.setText("SH");
		AppDriver.idleUntil(() -> texts(cities).contains("SH") && !texts(cities).contains("Beijing"), 10000);
		// "SH" in upper case still finds Shanghai, so the filter ignores case; the typed text
		// itself is also among the screen's texts.
		assertEquals(Arrays.asList("City", "SH", "S", "Shanghai"), texts(cities));
		search.setText("zhou");
		AppDriver.idleUntil(() -> texts(cities).contains("zhou") && !texts(cities).contains("Shanghai"), 10000);
		// "zhou" lies in the middle of Guangzhou, so a match need not start at the beginning of a
		// name or keyword.
		assertEquals(Arrays.asList("City", "zhou", "G", "Guangzhou"), texts(cities));
		ListView list = (ListView) cities.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		assertTrue(cities.isFinishing());
		// The finished screen's result is handed back to the container, which answers the first
		// openSearchList call.
		shadowOf(main).receiveResult(cityRequest, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		JSONObject city = result(first.get(0)).getJSONObject("content");
		assertEquals("440100", city.getString("citycode"));
		assertEquals("Guangzhou", city.getString("cityName"));
		assertEquals("[\"guangzhou\",\"gz\"]", city.getJSONArray("keywords").toString());

		// order type 2: a city opens its districts from the server; an earlier pending call is cancelled
		List<PluginResult> pending = exec("YumUIWidget", "openSearchList", "[{title:'City', orderType:2, citycode:'', " + CITIES + "}]");
		List<PluginResult> district = exec("YumUIWidget", "openSearchList", "[{title:'District', orderType:2, citycode:'', " + CITIES + "}]");
		// Opening a second search list answers the still-pending earlier call with -2.
		assertEquals(-2, result(pending.get(0)).getInt("result"));
		Intent districtRequest = shadowOf(main).peekNextStartedActivity();
		SearchListActivity districts = (SearchListActivity) AppDriver.followStarted();
		ListView rows = (ListView) districts.findViewById(R.id.list);
		rows.performItemClick(null, 1, 1);
		// Clicking a city starts a district request to the server; the wait ends once seven rows
		// are shown and no dialog is left open.
		assertTrue(AppDriver.idleUntil(() -> rows.getCount() == 7 && AppDriver.shownDialog() == null, 10000));
		AppDriver.screenshot(districts.getWindow().getDecorView(), "search_list_districts");
		assertEquals("朝阳区", ((Content) rows.getItemAtPosition(4)).getName());
		rows.performItemClick(null, 4, 4);
		shadowOf(main).receiveResult(districtRequest, shadowOf(districts).getResultCode(), shadowOf(districts).getResultIntent());
		JSONObject chosen = result(district.get(0)).getJSONObject("content");
		assertEquals("110105", chosen.getString("districtcode"));
		assertEquals("朝阳区", chosen.getString("districtName"));
		assertEquals("110000", chosen.getString("citycode"));
		assertEquals("Beijing", chosen.getString("cityName"));
		assertEquals("[\"beijing\",\"bj\"]", chosen.getJSONArray("keywords").toString());

		// back cancels
		List<PluginResult> back = exec("YumUIWidget", "openSearchList", "[{title:'City', orderType:1, citycode:'', " + CITIES + "}]");
		Intent backRequest = shadowOf(main).peekNextStartedActivity();
		SearchListActivity backed = (SearchListActivity) AppDriver.followStarted();
		backed.onBackPressed();
		// Back gives no result intent, and the call is answered with -2.
		shadowOf(main).receiveResult(backRequest, shadowOf(backed).getResultCode(), null);
		assertEquals(-2, result(back.get(0)).getInt("result"));
	}

	@Test
	public void searchListKeepsItsRowsThroughPausesAndBadAnswers() throws Exception {
		// The handler blocks on this semaphore, which starts with no permits, so the district
		// request stays in flight until the test releases it.
		Semaphore answer = new Semaphore(0);
		server.service("getDistrictsbyCity", (input, request, s) -> {
			answer.acquireUninterruptibly();
			return Json.parse("[{\"districtcode\":\"110101\",\"name\":\"东城区\"},{\"districtcode\":\"110105\",\"name\":\"朝阳区\"}]");
		});
		exec("YumUIWidget", "openSearchList", "[{title:'City', orderType:2, citycode:'', hotCity:[], items:["
				+ "{text:'Beijing',citycode:'110000',keywords:['beijing']},{text:'Other 1',citycode:'1',keywords:['#1']},"
				+ "{text:'Other 2',citycode:'2',keywords:['#2']}]}]");
		ActivityController<SearchListActivity> screen = Robolectric.buildActivity(SearchListActivity.class,
				shadowOf(AppDriver.app()).getNextStartedActivity()).setup();
		// rows under "#" keep their given order, as those under a letter do
		assertEquals(Arrays.asList("City", "B", "Beijing", "#", "Other 1", "Other 2"), texts(screen.get()));
		ListView rows = (ListView) screen.get().findViewById(R.id.list);
		rows.performItemClick(null, 0, 0);
		Thread[] fetch = new Thread[1];
		assertTrue(AppDriver.idleUntil(() -> (fetch[0] = districtFetch()) != null, 10000));
		// the districts arrive while the screen is away: the rows change on the UI thread, and show on return
		screen.pause().stop();
		answer.release();
		fetch[0].join(10000);
		// The request thread has ended while the screen is stopped, yet the adapter still has its
		// three rows, because the new rows are applied through the UI thread.
		assertEquals(3, rows.getAdapter().getCount());
		// Running the app's queued work applies the posted rows before the screen returns.
		AppDriver.awaitQuiet(10000);
		screen.restart().resume();
		AppDriver.idleUntil(() -> texts(screen.get()).contains("朝阳区"), 5000);
		assertEquals(Arrays.asList("City", "B", "Beijing", "东城区", "朝阳区", "#", "Other 1", "Other 2"), texts(screen.get()));

		// an answer that is no JSON object (an error page) leaves the city closed, without a crash
		server.endpoint("invokeService", ex -> {
			answer.acquireUninterruptibly();
			ex.fail(500, "Service unavailable");
		});
		rows.performItemClick(null, 3, 3);
		assertTrue(AppDriver.idleUntil(() -> (fetch[0] = districtFetch()) != null, 10000));
		answer.release();
		fetch[0].join(10000);
		assertTrue(AppDriver.awaitQuiet(10000));
		// The failed request leaves no "crash-" file in the logs folder.
		assertEquals(0, new File(SmartMobile.singleton().getLogsFolder()).listFiles((dir, name) -> name.startsWith("crash-")).length);
		assertEquals(3, rows.getCount());
	}

	/** The framework's search list, reached through UI_SERVICE (YumUIWidget answers openSearchList itself). */
	@Test
	public void frameworkSearchListReturnsTheChosenIndex() throws Exception {
		// NativeUIWidget is registered under its own feature name so exec can reach the
		// framework's openSearchList.
		AppDriver.appView(main).pluginManager.addService("NativeUIWidget", NativeUIWidget.class.getName());
		String items = "[{title:'Store', items:[{text:'Xidan',groupBy:'xidan',key:'xi dan'},"
				+ "{text:'Wangfujing',groupBy:'wangfujing',key:'wang fu jing'},{text:'Airport',groupBy:'机场'}]}]";
		List<PluginResult> chosen = exec("NativeUIWidget", "openSearchList", items);
		// The framework goes through a ServiceAgentAct, which in turn starts SearchListAct for a
		// result, so two activities are followed.
		Activity agent = AppDriver.followStarted();
		assertTrue(agent instanceof ServiceAgentAct);
		Intent request = shadowOf(agent).peekNextStartedActivity();
		SearchListAct list = (SearchListAct) AppDriver.followStarted();
		AppDriver.screenshot(list.getWindow().getDecorView(), "sm_searchlist");
		// Airport, whose groupBy value is not a Latin letter, is listed under "#" after the letter
		// groups.
		assertEquals(Arrays.asList("Back", "Store", "W", "Wangfujing", "X", "Xidan", "#", "Airport"), texts(list));
		EditText filter = (EditText) list.findViewById(R.id.filter_edit);
		filter.setText("dan");
		AppDriver.idleUntil(() -> AppDriver.texts(filter.getRootView()).contains("dan")
				&& !AppDriver.texts(filter.getRootView()).contains("Wangfujing"), 10000);
		assertEquals(Arrays.asList("Back", "Store", "dan", "X", "Xidan"), texts(list));
		filter.setText("Air");
		AppDriver.idleUntil(() -> AppDriver.texts(filter.getRootView()).contains("Air")
				&& !AppDriver.texts(filter.getRootView()).contains("Xidan"), 10000);
		assertEquals(Arrays.asList("Back", "Store", "Air", "#", "Airport"), texts(list));
		((ListView) list.findViewById(R.id.country_lvcountry)).performItemClick(null, 0, 0);
		shadowOf(agent).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The answer is "2", Airport's index among the three items given, not its position 0 in
		// the filtered list.
		assertEquals("2", result(chosen.get(0)).getString("content"));

		// back answers -2
		List<PluginResult> back = exec("NativeUIWidget", "openSearchList", items);
		agent = AppDriver.followStarted();
		request = shadowOf(agent).peekNextStartedActivity();
		list = (SearchListAct) AppDriver.followStarted();
		// Back on the framework's list answers the call with -2.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(agent).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(-2, result(back.get(0)).getInt("result"));
	}
}
