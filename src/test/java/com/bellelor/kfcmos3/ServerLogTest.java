/*
 * Exercises the app's server traffic: local logs, the usage profile, crash uploads, mobilet meta
 * and diff downloads, and SimpleDownloadUtil. The @Before method builds a StubServer on a
 * temporary copy of the data but does not start it. Each test starts the server only when it wants
 * the server up, so the "server down" steps really find no listener. Some tests override endpoints
 * with handlers that block on CountDownLatches to hold a request in flight, then check what the
 * app keeps, deletes or broadcasts.
 */
package com.bellelor.kfcmos3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import com.bellelor.kfcmos3.utils.SimpleDownloadUtil;
import com.bellelor.kfcmos3.vo.MobiletDownloadDiffRequest;
import com.bellelor.kfcmos3.vo.MobiletMetaRequest;
import com.google.gson.Gson;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.smartmobile.SmartMobile;

import stubserver.Json;
import stubserver.StubServer;

/** Logs, usage profiles, crash reports and mobilet downloads against the stand-in server. */
public class ServerLogTest extends AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StubServer server;

	@Before
	public void makeServer() throws Exception {
		// The server is built here but not started. Without the stub.server.port property,
		// Integer.getInteger passes null.
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"), tmp.newFolder().toPath()),
				Integer.getInteger("stub.server.port"), "/kfc");
		// 4 is the value StartPathTest finds stored after the shortcut question is declined.
		// Setting it beforehand lets leaveSplash wait for the splash to finish without answering a
		// dialog.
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
		// A second DAO on the same database reads what the app has stored.
		final LocalLogDao logs = new LocalLogDao(new LogDatabase(AppDriver.app()));
		AppDriver.idleUntil(() -> logs.findAll().size() == 1, 10000);
		// awaitQuiet waits for late writes to settle, so the count of 1 is not an early snapshot.
		AppDriver.awaitQuiet(10000);
		assertEquals(1, logs.findAll().size());
		// server up: the next log sends both, each deleted on {"status":"ok"}
		server.start();
		// The argument is a JSON array holding one string, and that string is itself JSON; the
		// server receives it unchanged.
		assertOk(AppDriver.exec(main, "LogPlugin", "postLog", "[\"{\\\"page\\\":\\\"home\\\"}\"]"));
		// Both stored logs must be gone once the server answers.
		assertTrue(AppDriver.idleUntil(() -> logs.findAll().isEmpty(), 10000));
		assertTrue(server.received("logUser").get(0).contains("\"appId\":\"KFC_MOS\""));
		assertEquals("{\"page\":\"home\"}", server.received("postLog").get(0));
		assertOk(AppDriver.exec(main, "Sys", "postLog",
				"[{\"errCode\":\"E1\",\"errName\":\"TypeError\",\"errMsg\":\"x is undefined\",\"errStack\":\"at f\"}]"));
		assertTrue(AppDriver.idleUntil(() -> received("postLog").size() == 2, 10000));
		assertTrue(received("postLog").get(1).contains("TypeError"));
		// The start's user log is posted once and not again with the later log.
		assertEquals(1, received("logUser").size());
	}

	@Test
	public void usageProfileIsPostedWhenPagesWereTracked() throws Exception {
		server.start();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, leaveSplash()).setup();
		CordovaWebView view = AppDriver.appView(main.get());
		// The page start and finish are played on the web view client with the URL the view last
		// loaded, so exactly one page is tracked before the pause.
		String page = shadowOf(view).getLastLoadedUrl();
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, page, null);
		client.onPageFinished(view, page);
		// The pause is what posts the profile.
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
		// leaveSplash runs the app's start first, and the uncaught exception on the thread is
		// expected to leave one crash-* file in the logs folder.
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
		// With the server up, the crash file is deleted once it has been uploaded.
		assertFalse(crashes[0].exists());
		assertEquals(1, received("postCrashLog").size());
		assertTrue(received("postCrashLog").get(0).contains("forced crash"));
		// Only crash files are removed; the regular log file stays.
		assertTrue(new File(logs, SmartMobile.singleton().getSmartMobileSettings().getLogfileName()).exists());
	}

	@Test
	public void mobiletServiceGetsMetaAndUnpacksTheDiff() throws Exception {
		// The server publishes resourceVersion 1.1, so a client at 1.0 is behind.
		server.publish("resourceVersion", "1.1");
		server.start();
		leaveSplash();
		IMobiletService mobilets = (IMobiletService) SmartMobile.singleton().getServiceLocator()
				.lookupService("MOBILET_SERVICE");
		String url = AppProps.singleton().getServerUrl() + AppProps.singleton().getVirtualDir();
		MobiletMetaRequest meta = new MobiletMetaRequest();
		meta.mobilet = "KFC_MOS";
		// resouceVersion is the field's name as declared. The answer for 1.0 carries errorCode
		// 2023.
		meta.resouceVersion = "1.0";
		meta.apkVersion = "1.0";
		assertTrue(mobilets.mobiletMeta(url, new Gson().toJson(meta)).contains("\"errorCode\":\"2023\""));

		final List<int[]> progress = new ArrayList<int[]>();
		AppDriver.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 stands for a missing extra, so a broadcast without percent or status is
				// recorded as -1.
				progress.add(new int[] { intent.getIntExtra(Constants.MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_PERCENT, -1),
						intent.getIntExtra(Constants.MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_STATUS, -1) });
			}
		}, new IntentFilter(Constants.ACTION_MOBLITET_UPGRADE_PROGRESS_UPDATED));
		MobiletDownloadDiffRequest diff = new MobiletDownloadDiffRequest();
		diff.mobilet = "KFC_MOS";
		diff.localVer = "1.0";
		File dest = tmp.newFolder("mobilet");
		// The result 3 is the same value the side-by-side test expects for its good downloads.
		assertEquals(3, mobilets.downloadMobiletDiff(url, new Gson().toJson(diff), dest.getPath()));
		// done: 100 %, status 1
		assertTrue(AppDriver.idleUntil(() -> progress.stream().anyMatch(p -> p[0] == 100 && p[1] == 1), 10000));
		// The archive unpacks under dest/KFC_MOS, and its index.html comes from 1.1.
		assertTrue(new String(Files.readAllBytes(new File(dest, "KFC_MOS/index.html").toPath()),
				StandardCharsets.UTF_8).contains("version 1.1"));
	}

	/** A pass that cancelAll stops in mid-upload ends without an error, its file kept. */
	@Test
	public void crashSubmitCancelledMidPassEndsCleanly() throws Exception {
		// posted shows the upload has reached the server. release holds the answer back until
		// cancelAll has run, so the cancel lands during the upload.
		CountDownLatch posted = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		server.endpoint("postCrashLog", ex -> {
			posted.countDown();
			await(release);
			ex.json(Json.obj("status", "ok"));
		}).start();
		File crash = new File(SmartMobile.singleton().getLogsFolder(), "crash-1.log");
		Files.write(crash.toPath(), "forced crash".getBytes(StandardCharsets.UTF_8));
		AsynSubmitCrash submit = new AsynSubmitCrash(AppDriver.app());
		// A Throwable on the other thread would not fail the test, so it is captured here and
		// asserted null.
		Throwable[] thrown = new Throwable[1];
		Thread pass = new Thread(() -> {
			try {
				submit.submitCrashsNow();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		pass.start();
		assertTrue(posted.await(10, TimeUnit.SECONDS));
		submit.cancelAll();
		release.countDown();
		pass.join(20000);
		assertNull(thrown[0]);
		// The file is kept because the ok answer arrives only after the cancel.
		assertTrue(crash.exists());
	}

	/** Two diffs asked for at once each unpack into their own folder; a broken one reports failure. */
	@Test
	public void mobiletDiffsDownloadSideBySideAndFailuresAreReported() throws Exception {
		// Each handler waits until both requests have arrived, so the two downloads are in flight
		// at the same time. The wait is bounded to 10 s by await.
		CountDownLatch both = new CountDownLatch(2);
		server.endpoint("downloadMobiletDiff", ex -> {
			both.countDown();
			await(both);
			String name = Json.str(Json.object(ex.body), "mobilet");
			// A request for BAD gets bytes that are not a zip. Any other name gets a one-entry zip
			// holding name/x.txt.
			ex.file("application/zip", "r.zip", name.equals("BAD") ? "no zip".getBytes() : zip(name + "/x.txt"));
		}).start();
		IMobiletService mobilets = (IMobiletService) SmartMobile.singleton().getServiceLocator()
				.lookupService("MOBILET_SERVICE");
		String url = AppProps.singleton().getServerUrl() + AppProps.singleton().getVirtualDir();
		final List<String> progress = new ArrayList<String>();
		AppDriver.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(intent.getStringExtra(Constants.MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_REQUEST) + " "
						+ intent.getIntExtra(Constants.MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_PERCENT, -1) + " "
						+ intent.getIntExtra(Constants.MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_STATUS, -1));
			}
		}, new IntentFilter(Constants.ACTION_MOBLITET_UPGRADE_PROGRESS_UPDATED));
		File a = tmp.newFolder("a");
		File b = tmp.newFolder("b");
		Thread other = new Thread(() -> {
			try {
				mobilets.downloadMobiletDiff(url, "{\"mobilet\":\"B\"}", b.getPath());
			} catch (Exception e) {
				// A checked exception is rethrown unchecked, which only ends this thread.
				throw new IllegalStateException(e);
			}
		});
		other.start();
		assertEquals(3, mobilets.downloadMobiletDiff(url, "{\"mobilet\":\"A\"}", a.getPath()));
		other.join(20000);
		// Completion is read as percent 100 with status 1, once for each mobilet.
		AppDriver.idleUntil(() -> progress.stream().filter(p -> p.endsWith(" 100 1")).count() == 2, 10000);
		assertTrue(new File(a, "A/x.txt").exists() && new File(b, "B/x.txt").exists());
		AppDriver.awaitQuiet(10000);
		// The last broadcast must be a completion, so no progress arrives after 100. The list is
		// the failure message.
		assertTrue(progress.toString(), progress.get(progress.size() - 1).endsWith(" 100 1"));

		// an archive that cannot be unpacked ends with a failure, not at 90 %
		progress.clear();
		mobilets.downloadMobiletDiff(url, "{\"mobilet\":\"BAD\"}", a.getPath());
		AppDriver.idleUntil(() -> progress.stream().anyMatch(p -> p.endsWith(" 2")), 10000);
		// The request extra is the request JSON itself, so failure reads that JSON, then 0 %, then
		// status 2.
		assertTrue(progress.toString(), progress.contains("{\"mobilet\":\"BAD\"} 0 2"));
	}

	/** A temp file left by an interrupted download is continued from the server's 206 answer. */
	@Test
	public void downloadResumesFromItsTempFile() throws Exception {
		// The server answers every request with 206 and the body "world".
		server.endpoint("rest", ex -> ex.fail(206, "world")).start();
		File file = new File(tmp.getRoot(), "hello.txt");
		// The temp file already holds "hello ", so appending the 206 body gives "hello world".
		Files.write(Paths.get(file.getPath() + SimpleDownloadUtil.DOWNLOADING_SUFFIX), "hello ".getBytes());
		String url = AppProps.singleton().getServerUrl() + AppProps.singleton().getVirtualDir() + "/mas/mobile/rest";
		assertEquals(SimpleDownloadUtil.DownloadListener.DOWNLOAD_STATUS_DOWNLOADED, new SimpleDownloadUtil(AppDriver.app())
				.downloadNow(url, file.getPath(), SimpleDownloadUtil.DOWNLOAD_METHOD_GET, null, null));
		assertEquals("hello world", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/** A queued download cancelled before its turn is never fetched. */
	@Test
	public void queuedDownloadCancelledBeforeItsTurnIsNotFetched() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// slow blocks until release, which keeps the single download busy while queued waits
		// behind it.
		server.endpoint("slow", ex -> {
			await(release);
			ex.file("text/plain", "slow.txt", "slow".getBytes());
		}).endpoint("queued", ex -> ex.file("text/plain", "queued.txt", "queued".getBytes())).start();
		String base = AppProps.singleton().getServerUrl() + AppProps.singleton().getVirtualDir() + "/mas/mobile/";
		final List<String> done = new ArrayList<String>();
		SimpleDownloadUtil util = new SimpleDownloadUtil(AppDriver.app());
		util.addListener(new SimpleDownloadUtil.DownloadListener() {
			public void onStatusChange(String url, String file, int status, Object tag) {
				done.add(url.substring(base.length()) + " " + status);
			}

			public void onProgressChanged(String url, String file, int status, long progress, long total, Object tag) {
			}
		});
		File queued = new File(tmp.getRoot(), "queued.txt");
		// download returns true when the request is accepted into the queue.
		assertTrue(util.download(base + "slow", new File(tmp.getRoot(), "slow.txt").getPath(), 0, null, null));
		assertTrue(util.download(base + "queued", queued.getPath(), 0, null, null));
		assertTrue(util.cancelDownload(base + "queued"));
		release.countDown();
		// Waits for slow to reach status 3 and for at least three status events, so the cancelled
		// download's event has arrived too.
		AppDriver.idleUntil(() -> done.contains("slow 3") && done.size() >= 3, 10000);
		assertTrue(done.toString(), done.contains("queued 5"));
		assertFalse(queued.exists());
		// The cancelled download made no request to the server and wrote no file.
		assertTrue(received("queued").isEmpty());
	}

	private static void await(CountDownLatch latch) {
		try {
			// The wait is bounded and its result ignored, so a handler never blocks for more than
			// 10 s. On interrupt, the thread's flag is set again.
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Builds a one-entry archive in memory with content "x". The entry name carries the folder, so
	 * "A/x.txt" unpacks to A/x.txt.
	 */
	private static byte[] zip(String entry) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write("x".getBytes());
		}
		return out.toByteArray();
	}

	/** The launcher's start up to the web container it asks for (not started yet). */
	private static Intent leaveSplash() {
		final SplashAct splash = AppDriver.start(SplashAct.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// The splash finishes once it has handed off, within 30 s.
		assertTrue(AppDriver.idleUntil(splash::isFinishing, 30000));
		// The intent is returned without being started, so each caller builds the container
		// itself.
		return shadowOf(AppDriver.app()).getNextStartedActivity();
	}

	private List<String> received(String endpoint) {
		try {
			// Unlike BrandTest's version, an IOException here fails the test.
			return server.received(endpoint);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void assertOk(List<PluginResult> results) {
		// getStatus returns an int, so it is compared with the enum's ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
	}
}
