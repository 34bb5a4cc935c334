/*
 * Test base class that gives each test its own StubServer and small helpers for driving the app
 * against it. The @Before method starts a server on a temporary copy of stubs/server/data, and the
 * @After method stops it. Tests can start screens, look up the installed KFC_MOS app record, run
 * the main looper until a condition holds, and read the request bodies the server has recorded.
 */
package com.bellelor.brandkfc;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;

import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.service.AppService;

import stubserver.StubServer;

/** The stand-in server, and the screens of the other version started once the services are up. */
abstract class BrandTest extends AppTest {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// The data is copied into a new temporary directory, so every test starts from the same
		// files. The port comes from the stub.server.port system property and defaults to 18080.
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"),
				Files.createTempDirectory("stub")), Integer.getInteger("stub.server.port", 18080), "/kfc").start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static <T extends Activity> ActivityController<T> startWhenReady(Class<T> c, Intent intent) {
		// setup() runs the activity through create, start and resume in one call. This method
		// itself waits for nothing.
		return Robolectric.buildActivity(c, intent).setup();
	}

	protected static App installedApp() {
		// The app record is looked up by id through the APP_SERVICE entry of the singleton's
		// service locator.
		return ((AppService) SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE")).getApp("KFC_MOS");
	}

	/** Idles the main looper with its clock running (the screens post delayed steps) until cond holds. */
	protected static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
		return AppDriver.idleUntil(() -> {
			// Each poll moves the main looper's clock forward 20 ms, so delayed posts do fire. A
			// step posted 1 s ahead runs after about 50 polls.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return cond.getAsBoolean();
		}, timeoutMs);
	}

	/** What the server received at the endpoint so far, one body a line. */
	protected String received(String endpoint) {
		try {
			// Bodies "a" and "b" come back as "a\nb". An IOException gives "", the same answer as
			// no requests at all.
			return String.join("\n", server.received(endpoint));
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
