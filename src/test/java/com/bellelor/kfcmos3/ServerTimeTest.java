/*
 * Checks that the server's clock reaches the web layer. The class starts one StubServer before any
 * test, with its clock one hour ahead. The test then starts the container and polls Sys.syncTime
 * until the time it reports is about an hour past the local clock.
 */
package com.bellelor.kfcmos3;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import android.content.Context;
import android.content.Intent;

import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;

import stubserver.StubServer;

/** The server's time, fetched once OTHER_SERVICE is bound at start, is what Sys.syncTime answers. */
public class ServerTimeTest extends AppTest {

	private static StubServer server;

	/** Up before the app starts: the time is fetched while the services load. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"), Files.createTempDirectory("srv")),
				Integer.getInteger("stub.server.port"), "/kfc").start();
		// 3600000 ms is one hour ahead of local time.
		server.setClockOffset(3600000L);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void serverTimeReachesSysSyncTime() throws Exception {
		// The shortcut question is marked as already answered, as in ServerLogTest.
		AppDriver.app().getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putInt("askInstallShortCut", 4).commit();
		final MainActivity main = AppDriver.startContainer(new Intent(AppDriver.app(), MainActivity.class)).get();
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
		assertTrue(AppDriver.idleUntil(() -> {
			try {
				PluginResult r = AppDriver.exec(main, "Sys", "syncTime", "[]").get(0);
				long shown = format.parse(new JSONObject(r.getMessage()).getString("content")).getTime();
				// The shown time must sit within 60 s of an hour ahead. Shown 10:00:30 against
				// local 09:00:00 gives 3630000 - 3600000 = 30000, which is below 60000.
				return Math.abs(shown - System.currentTimeMillis() - 3600000L) < 60000;
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so parse and JSON errors are
				// rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}, 10000));
	}
}
