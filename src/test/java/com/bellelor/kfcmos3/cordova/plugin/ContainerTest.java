/*
 * Base for the plugin tests: starts a StubServer on a copy of the server data in a new temporary
 * directory and launches SplashAct as the launcher does. It answers no to the first dialog the
 * splash shows and keeps the MainActivity that follows, for use through exec and result.
 * stopServer ends the server after every test.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import android.content.Intent;

import com.bellelor.kfcmos3.MainActivity;
import com.bellelor.kfcmos3.SplashAct;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;

import stubserver.StubServer;

/** The stand-in server, and the app run from its launcher to the web container. */
abstract class ContainerTest extends AppTest {

	protected StubServer server;
	protected MainActivity main;

	@Before
	public void startContainer() throws Exception {
		// Without the stub.server.port property the server falls back to port 18080.
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"),
				Files.createTempDirectory("stub")), Integer.getInteger("stub.server.port", 18080), "/kfc").start();
		AppDriver.start(SplashAct.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(AppDriver.idleUntil(() -> AppDriver.shownDialog() != null, 30000));
		// Declining lets the splash go on to MainActivity; if no dialog appeared within 30
		// seconds, setup has already failed.
		AppDriver.answer(AppDriver.shownDialog(), false);
		main = (MainActivity) AppDriver.followStarted();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected List<PluginResult> exec(String feature, String action, String args) throws Exception {
		return AppDriver.exec(main, feature, action, args);
	}

	/** The ClientResult {result, message, content} that a plugin sent. */
	protected static JSONObject result(PluginResult r) throws Exception {
		return new JSONObject(r.getMessage());
	}
}
