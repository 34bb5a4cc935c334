/*
 * Drives the AuthApi, DataService and LocationService singletons directly against a local
 * StubServer, with a Robolectric activity as their context. Each test starts a fresh server and
 * makes calls. It then either reads their return value or waits on a Result listener for the
 * TaskResult an asynchronous call delivers. The login test reads the code the server recorded as
 * sent by SMS, so its steps must run in order: ask for a code, read it, then log in with the token
 * from the first answer.
 */
package com.bellelor.android.superkfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;

import com.bellelor.android.superkfc.ui.ActionListener;
import com.bellelor.android.superkfc.ui.TaskResult;
import com.hp.mit.atmobile.kfc.AppTest;

import manager.AuthApi;
import manager.DataService;
import manager.LocationService;
import stubserver.StubServer;

/** The other version's API clients against the stand-in server. */
public class SuperkfcApiTest extends AppTest {

	private StubServer server;
	private Activity activity;

	@Before
	public void startServer() throws Exception {
		// The server gets the stub data path and a newly created temporary directory, so each test
		// runs with its own directory. The port comes from the stub.server.port system property
		// and falls back to 18080.
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"), Files.createTempDirectory("data")),
				Integer.getInteger("stub.server.port", 18080), "/kfc").start();
		// A bare activity that only serves as the context the API calls need.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Waits for the result a call hands its listener. */
	static final class Result implements ActionListener {
		/**
		 * Counted down once, so only the first answer is waited for; later get() calls return at
		 * once with that same result.
		 */
		private final CountDownLatch done = new CountDownLatch(1);
		private TaskResult result;

		/**
		 * Only this two-argument String overload records a result; the other two overloads ignore
		 * theirs, so an answer sent through them makes get() time out.
		 */
		public void action(String method, Object r) {
			result = (TaskResult) r;
			done.countDown();
		}

		public void action(Object sender, Object r) {
		}

		public void action(String actionName, Object retObj, Object p1, Object p2, Object p3) {
		}

		TaskResult get() throws InterruptedException {
			// Fails the test instead of hanging when no answer arrives within 20 seconds.
			assertTrue("answered", done.await(20, TimeUnit.SECONDS));
			return result;
		}
	}

	/** The code the server sent last by SMS to the phone. */
	private String smsCode(String phone) throws Exception {
		List<String> sms = server.received("sms");
		String last = null;
		// Keeps the last matching line, so a newer code replaces an older one; e.g. "13800000001
		// 123456" gives substring(12), which is "123456". Returns null when no line starts with
		// the phone and a space.
		for (String line : sms) {
			if (line.startsWith(phone + " ")) {
				last = line.substring(phone.length() + 1);
			}
		}
		return last;
	}

	@Test
	public void aWrongCodeIsRefusedAndTheRightOneLogsTheUserIn() throws Exception {
		Result asked = new Result();
		AuthApi.getInstance().sendLoginCode(activity, "13800000001", asked);
		assertEquals(0, asked.get().getErrorCode());
		assertEquals("reset", asked.get().getData().getString("nextStep"));
		// This token must be passed to login along with the code.
		String token = asked.get().getData().getString("token");
		String code = smsCode("13800000001");

		Result wrong = new Result();
		// Sends a code sure to differ from the real one: "111111" when the real code is "000000",
		// otherwise "000000".
		AuthApi.getInstance().login(activity, "13800000001", token, code.equals("000000") ? "111111" : "000000", null, wrong);
		assertEquals(-1, wrong.get().getErrorCode());
		assertEquals("验证码错误", wrong.get().getData().getString("errorMessage"));
		// A refused code must leave no user stored.
		assertNull(AuthApi.getInstance().getUser(activity));

		Result right = new Result();
		AuthApi.getInstance().login(activity, "13800000001", token, code, null, right);
		assertEquals(0, right.get().getErrorCode());
		assertEquals("u1001", AuthApi.getInstance().getUser(activity).getUserId());
		assertEquals("小明", AuthApi.getInstance().getUser(activity).getNickName());
	}

	@Test
	public void theCityPickedFromTheServersListIsParsedAndKept() throws Exception {
		// Element 0 holds a status string and element 1 the option JSON with orderType and the
		// city items; item 1 is the row whose code is later kept as 310000.
		String[] cities = DataService.getInstance().requestCities(activity, null, 1);
		assertEquals("0", cities[0]);
		JSONObject option = new JSONObject(cities[1]);
		assertEquals(1, option.getInt("orderType"));
		JSONObject shanghai = option.getJSONArray("items").getJSONObject(1);
		// what the city list answers for that row
		String result = new JSONObject().put("citycode", shanghai.getString("citycode"))
				.put("cityName", shanghai.getString("text")).put("keywords", shanghai.getJSONArray("keywords")).toString();

		assertEquals("上海", DataService.getInstance().getCity(activity, result, 2).getName());
		// With null input getCity reads the kept city, and none is kept yet; with input and mode 2
		// it parses the given row instead.
		assertNull(DataService.getInstance().getCity(activity, null, 1));
		DataService.getInstance().saveCity(activity, result);
		assertEquals("310000", DataService.getInstance().getCity(activity, null, 1).getCode());
		// Once saved, the kept city also shows up in the option that requestCities builds.
		assertEquals("310000", new JSONObject(DataService.getInstance().requestCities(activity, null, 1)[1])
				.getString("citycode"));
	}

	@Test
	public void nearbyStoresComeNearestFirstWithinTheRadius() throws Exception {
		Result found = new Result();
		// at the Wangfujing store: Xidan is 3.2 km away, Guomao 4.1 km, Shanghai far
		LocationService.getInstance().search(activity, null, 116.4108, 39.9139, 3500.0, 0.0, found);
		assertEquals(0, found.get().getErrorCode());
		JSONArray stores = new JSONArray(found.get().getData().getString("data"));
		assertEquals(2, stores.length());
		assertEquals("s1", stores.getJSONObject(0).getString("storeId"));
		assertEquals("s2", stores.getJSONObject(1).getString("storeId"));
		// Kilometre distances are shown with one decimal, as in 3.2km.
		assertEquals("3.2km", LocationService.getInstance()
				.getDistance(LocationService.getInstance().parseStore(stores.getJSONObject(1))).toString());
		// getStores answers synchronously, nearest first, so from this fix s3 leads.
		assertNotNull(LocationService.getInstance().getStores(activity, "110000", 39.9088, 116.4594));
		assertEquals("s3", LocationService.getInstance().getStores(activity, "110000", 39.9088, 116.4594).get(0)
				.getStoreId());
	}
}
