package com.bellelor.kfcmos3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebViewClient;

import com.bellelor.kfcmos3.dao.LocalLogDao;
import com.bellelor.kfcmos3.persist.LogDatabase;
import com.bellelor.kfcmos3.service.CrashReportService;
import com.bellelor.kfcmos3.service.IMobiletService;
import com.bellelor.kfcmos3.vo.MobiletDownloadDiffRequest;
import com.bellelor.kfcmos3.vo.MobiletMetaRequest;
import com.google.gson.Gson;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.smartmobile.SmartMobile;

import stubserver.StubServer;

/** Logs, usage profiles, crash reports and mobilet downloads against the stand-in server. */
public class ServerLogTest extends AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StubServer server;

	@Before
	public void makeServer() throws Exception {
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"), tmp.newFolder().toPath()),
				Integer.getInteger("stub.server.port"), "/kfc");
		AppDriver.app().getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putInt("askInstallShortCut", 4).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void logsAreKeptUntilTheServerTakesThem() throws Exception {
		// server down: the user log of the start stays in logatmobile.db
		MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, leaveSplash()).setup().get();
		final LocalLogDao logs = new LocalLogDao(new LogDatabase(AppDriver.app()));
		AppDriver.idleUntil(() -> logs.findAll().size() == 1, 10000);
		AppDriver.awaitQuiet(10000);
		assertEquals(1, logs.findAll().size());
		// server up: the next log sends both, each deleted on {"status":"ok"}
		server.start();
		assertOk(AppDriver.exec(main, "LogPlugin", "postLog", "[\"{\\\"page\\\":\\\"home\\\"}\"]"));
		assertTrue(AppDriver.idleUntil(() -> logs.findAll().isEmpty(), 10000));
		assertTrue(server.received("logUser").get(0).contains("\"appId\":\"KFC_MOS\""));
		assertEquals("{\"page\":\"home\"}", server.received("postLog").get(0));
		assertOk(AppDriver.exec(main, "Sys", "postLog",
				"[{\"errCode\":\"E1\",\"errName\":\"TypeError\",\"errMsg\":\"x is undefined\",\"errStack\":\"at f\"}]"));
		assertTrue(AppDriver.idleUntil(() -> received("postLog").size() == 2, 10000));
		assertTrue(received("postLog").get(1).contains("TypeError"));
		assertEquals(1, received("logUser").size());
	}

	@Test
	public void usageProfileIsPostedWhenPagesWereTracked() throws Exception {
		server.start();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, leaveSplash()).setup();
		CordovaWebView view = AppDriver.appView(main.get());
		String page = shadowOf(view).getLastLoadedUrl();
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, page, null);
		client.onPageFinished(view, page);
		main.pause();
		assertTrue(AppDriver.idleUntil(() -> received("postUsageProfile").size() == 1, 10000));
		JSONObject profile = new JSONObject(received("postUsageProfile").get(0));
		assertEquals(page, profile.getString("exitPageId"));
		assertTrue(profile.getLong("startTime") > 0);
		// no page this time: nothing is sent
		main.resume().pause();
		AppDriver.awaitQuiet(10000);
		assertEquals(1, received("postUsageProfile").size());
	}

	@Test
	public void crashIsUploadedByTheCrashReportService() throws Exception {
		leaveSplash();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("forced crash");
		});
		crashing.start();
		crashing.join();
		File logs = new File(SmartMobile.singleton().getLogsFolder());
		File[] crashes = logs.listFiles((dir, name) -> name.startsWith("crash-"));
		assertEquals(1, crashes.length);
		// the service's start, as the locator runs it
		Method start = CrashReportService.class.getDeclaredMethod("onCreate");
		start.setAccessible(true);
		Object reports = SmartMobile.singleton().getServiceLocator().lookupService("CRASH_REPORT_SERVICE");
		start.invoke(reports); // server down: kept
		assertTrue(crashes[0].exists());
		server.start();
		start.invoke(reports);
		assertFalse(crashes[0].exists());
		assertEquals(1, received("postCrashLog").size());
		assertTrue(received("postCrashLog").get(0).contains("forced crash"));
		assertTrue(new File(logs, SmartMobile.singleton().getSmartMobileSettings().getLogfileName()).exists());
	}

	@Test
	public void mobiletServiceGetsMetaAndUnpacksTheDiff() throws Exception {
		server.publish("resourceVersion", "1.1");
		server.start();
		leaveSplash();
		IMobiletService mobilets = (IMobiletService) SmartMobile.singleton().getServiceLocator()
				.lookupService("MOBILET_SERVICE");
		String url = AppProps.singleton().getServerUrl() + AppProps.singleton().getVirtualDir();
		MobiletMetaRequest meta = new MobiletMetaRequest();
		meta.mobilet = "KFC_MOS";
		meta.resouceVersion = "1.0";
		meta.apkVersion = "1.0";
		assertTrue(mobilets.mobiletMeta(url, new Gson().toJson(meta)).contains("\"errorCode\":\"2023\""));

		final List<int[]> progress = new ArrayList<int[]>();
		AppDriver.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(new int[] { intent.getIntExtra(Constants.MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_PERCENT, -1),
						intent.getIntExtra(Constants.MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_STATUS, -1) });
			}
		}, new IntentFilter(Constants.ACTION_MOBLITET_UPGRADE_PROGRESS_UPDATED));
		MobiletDownloadDiffRequest diff = new MobiletDownloadDiffRequest();
		diff.mobilet = "KFC_MOS";
		diff.localVer = "1.0";
		File dest = tmp.newFolder("mobilet");
		assertEquals(3, mobilets.downloadMobiletDiff(url, new Gson().toJson(diff), dest.getPath()));
		// done: 100 %, status 1
		assertTrue(AppDriver.idleUntil(() -> progress.stream().anyMatch(p -> p[0] == 100 && p[1] == 1), 10000));
		assertTrue(new String(Files.readAllBytes(new File(dest, "KFC_MOS/index.html").toPath()),
				StandardCharsets.UTF_8).contains("version 1.1"));
	}

	/** The launcher's start up to the web container it asks for (not started yet). */
	private static Intent leaveSplash() {
		final SplashAct splash = AppDriver.start(SplashAct.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(AppDriver.idleUntil(splash::isFinishing, 30000));
		return shadowOf(AppDriver.app()).getNextStartedActivity();
	}

	private List<String> received(String endpoint) {
		try {
			return server.received(endpoint);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void assertOk(List<PluginResult> results) {
		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
	}
}
