/*
 * Follows the app from the launcher into the web container and tests the pieces that start depends
 * on. The tests cover the shortcut dialog, status and paths of the installed app, the container
 * starting without its configured app, reading Info.txt, the service locator's readiness, and the
 * upgrade decision of SmartMobileAppManager. The upgrade test builds AppMeta objects from JSON and
 * checks the code returned for each combination of versions.
 */
package com.bellelor.kfcmos3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.AppMeta;
import com.hp.smartmobile.service.DefaultServiceLocator;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.domain.Status;
import com.hp.smartmobile.service.impl.SmartMobileAppManager;

public class StartPathTest extends AppTest {

	/** Launcher to the web container, no server answering: the upgrade check fails and goes on. */
	@Test
	public void launcherReachesMainActivityWithTheBundledApp() {
		SplashAct splash = AppDriver.start(SplashAct.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// On first run the shortcut dialog appears. Declining it stores 4 under
		// askInstallShortCut.
		assertTrue("shortcut dialog on first run", AppDriver.idleUntil(() -> AppDriver.shownDialog() != null, 30000));
		AppDriver.answer(AppDriver.shownDialog(), false);
		assertEquals(4, splash.getSharedPreferences("application_settings", Context.MODE_PRIVATE)
				.getInt("askInstallShortCut", -1));
		Activity main = AppDriver.followStarted();
		assertTrue(main instanceof MainActivity);
		// The splash finishes after starting MainActivity.
		assertTrue(splash.isFinishing());

		App app = ((SmartMobileAppManager) SmartMobile.singleton().getServiceLocator()
				.lookupService("APP_SERVICE")).getApp("KFC_MOS");
		assertEquals(3, app.getStatus());
		assertTrue(AppDriver.texts(main.getWindow().getDecorView())
				.contains("[page] file://" + app.getPath() + "/index.html"));
		// config.js of the installed app was applied
		assertEquals(Integer.getInteger("push.port", 18830).intValue(),
				SmartMobile.singleton().getSmartMobileSettings().getPushPort());
		assertEquals("127.0.0.1", SmartMobile.singleton().getSmartMobileSettings().getPushHost());
	}

	/** No app installed for the configured id: the container opens and resumes all the same. */
	@Test
	public void containerResumesWithoutTheConfiguredApp() throws Exception {
		// props is private, so mobiletId is changed through reflection before the container
		// starts.
		Field props = AppProps.class.getDeclaredField("props");
		props.setAccessible(true);
		((Properties) props.get(AppProps.singleton())).setProperty("mobiletId", "NONE");
		ActivityController<MainActivity> main = AppDriver.startContainer(new Intent());
		// A pause and resume cycle with no app must not finish the activity.
		main.pause().resume();
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void readInfoFromDirFindsInfoTxtBelowTheFolder() throws Exception {
		// Info.txt sits in a subfolder, so readInfoFromDir must look below the given folder.
		File root = Files.createTempDirectory("app").toFile();
		File dir = new File(root, "KFC_MOS");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "Info.txt"));
		w.write("{\"id\":\"KFC_MOS\",\"version\":\"2.1\",\"index\":\"start.html\"}");
		w.close();
		App app = new App();
		// The id starts empty so that the id read from the file is visible afterwards.
		app.setId("");
		App.readInfoFromDir(root, app);
		assertEquals("KFC_MOS", app.getId());
		assertEquals("2.1", app.getVersion());
		assertEquals("start.html", app.getJsonExtends().getString("index"));

		App none = new App();
		none.setId("");
		try {
			// A folder without Info.txt throws and leaves the id as it was.
			App.readInfoFromDir(Files.createTempDirectory("empty").toFile(), none);
			fail("no Info.txt");
		} catch (Exception expected) {
			assertEquals("", none.getId());
		}
	}

	/** The locator reports ready once, when every service has. */
	@Test
	public void locatorIsReadyWhenAllServicesAre() {
		DefaultServiceLocator locator = new DefaultServiceLocator();
		// Two bare anonymous services, built with null, are enough to count the locator's
		// callbacks.
		SmartMobileService a = new SmartMobileService(null) { };
		SmartMobileService b = new SmartMobileService(null) { };
		locator.registerService("A", a);
		locator.registerService("B", b);
		final int[] ready = new int[1];
		final int[] created = new int[1];
		SmartMobileService.OnStatusChangeListener listener = new SmartMobileService.OnStatusChangeListener() {
			public void onStatusChange(Status status) {
				created[0]++;
			}

			public void onReady(SmartMobileService service) {
				ready[0]++;
			}

			public void onFail(Exception exception) {
			}
		};
		locator.loadServices(listener);
		// loadServices reports one status change for each registered service.
		assertTrue(AppDriver.idleUntil(() -> created[0] == 2, 10000));
		// onReady from one service alone reports nothing; only the second one completes readiness.
		locator.onReady(a);
		assertEquals(0, ready[0]);
		locator.onReady(b);
		assertEquals(1, ready[0]);
	}

	/** 0 same version, 1 newer web app, 2 container below the minimum, 3 newer container. */
	@Test
	public void checkAppNeedUpgrade() {
		// Waits up to 30 s for the app to be installed, since checkAppNeedUpgrade compares against
		// it.
		AppDriver.idleUntil(() -> appManager().getApp("KFC_MOS") != null, 30000);
		assertEquals(0, appManager().checkAppNeedUpgrade(meta("1.0", "{\"android\":\"1.0\"}", "{\"android\":\"1.0\"}")));
		assertEquals(1, appManager().checkAppNeedUpgrade(meta("1.1", "{\"android\":\"1.0\"}", "{\"android\":\"1.0\"}")));
		assertEquals(2, appManager().checkAppNeedUpgrade(meta("1.1", "{\"android\":\"1.0\"}", "{\"android\":\"2.0\"}")));
		assertEquals(3, appManager().checkAppNeedUpgrade(meta("1.1", "{\"android\":\"1.5\"}", "{\"android\":\"1.0\"}")));
	}

	private static SmartMobileAppManager appManager() {
		return (SmartMobileAppManager) SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
	}

	/**
	 * The version fields are JSON strings keyed by platform, such as {"android":"1.0"}, and Gson
	 * maps the object's properties onto AppMeta.
	 */
	private static AppMeta meta(String latest, String container, String minContainer) {
		JsonObject json = new JsonObject();
		json.addProperty("appId", "KFC_MOS");
		json.addProperty("latestVersion", latest);
		json.addProperty("containerVersion", container);
		json.addProperty("minContainerVersion", minContainer);
		return new Gson().fromJson(json, AppMeta.class);
	}
}
