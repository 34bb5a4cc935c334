/*
 * Drives SplashAct's launcher start against a StubServer and checks each upgrade outcome: nothing
 * new, a resource package installed and loaded, an APK offered or forced, failed metadata checks,
 * broken downloads, a cancel during a download, and what the upgrade listener hears. The server's
 * data is copied into each test's temporary folder. A test first changes what the server publishes
 * or how one of its endpoints answers, then calls launch, which waits until the splash finishes or
 * shows a dialog. The helpers started, app and resources then read the next started intent, the
 * installed KFC_MOS record and the resource service.
 */
package com.bellelor.kfcmos3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.bellelor.kfcmos3.task.AppUpgrader;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.bellelor.kfcmos3.service.YumAppManager;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.service.IAppManager;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.impl.SmartMobileAppManager;

import stubserver.Json;
import stubserver.StubServer;

/** SplashAct's upgrade check against the stand-in server, as the launcher runs it. */
public class UpgradeTest extends AppTest {

	/**
	 * Each test gets a new root for the copied server data, so edits such as the config.js rewrite
	 * touch only that test's copy.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// The copy is served under the "/kfc" context on the port named by the stub.server.port
		// system property; start returns the server itself, so it is assigned in the same
		// statement.
		server = new StubServer(StubServer.copyData(Paths.get("stubs/server/data"), tmp.getRoot().toPath()),
				Integer.getInteger("stub.server.port"), "/kfc").start();
		// the shortcut was offered on an earlier start
		AppDriver.app().getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putInt("askInstallShortCut", 4).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void noUpgradeGoesOnToMain() {
		launch();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		assertEquals("1.0", app().getVersion());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resourceUpgradeIsInstalledAndItsPageLoaded() throws Exception {
		server.publish("resourceVersion", "1.1");
		// The server's copy of the 1.1 package's config.js gets localhost as its pushServer, so
		// the later getPushHost check passes only if the downloaded config was applied.
		Path config = server.dataDir().resolve("resources/1.1/KFC_MOS/config.js");
		Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
				.replace("\"pushServer\":\"127.0.0.1\"", "\"pushServer\":\"localhost\"").getBytes(StandardCharsets.UTF_8));
		SplashAct splash = launch();
		assertEquals(90, ((ProgressBar) splash.findViewById(R.id.pbDownloading)).getProgress());
		App app = app();
		assertEquals("1.1", app.getVersion());
		assertTrue(new String(Files.readAllBytes(new File(app.getPath(), "index.html").toPath()),
				StandardCharsets.UTF_8).contains("version 1.1"));
		// the new config.js was applied: this server and the test broker
		assertEquals("localhost", SmartMobile.singleton().getSmartMobileSettings().getPushHost());
		assertEquals(Integer.getInteger("push.port").intValue(),
				SmartMobile.singleton().getSmartMobileSettings().getPushPort());
		assertEquals(String.valueOf(server.port()), AppProps.singleton().getServerPort());
		Activity main = AppDriver.followStarted();
		assertTrue(AppDriver.texts(main.getWindow().getDecorView())
				.contains("[page] file://" + app.getPath() + "/index.html"));
	}

	@Test
	public void apkUpgradeIsOfferedOrForced() throws Exception {
		server.publish("apkVersion", "1.1");
		// optional, no: on to the web container
		launch();
		assertEquals("Version 1.1 of the app is available. Install it now?",
				shadowOf((AlertDialog) AppDriver.shownDialog()).getMessage().toString());
		AppDriver.answer(AppDriver.shownDialog(), false);
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

		// optional, yes: the APK is downloaded into the APK folder and handed to the installer
		final SplashAct splash = launch();
		AppDriver.answer(AppDriver.shownDialog(), true);
		// Accepting starts the APK download, and the splash finishes only once the file is handed
		// on, so the wait allows up to 30 seconds for the transfer.
		assertTrue(AppDriver.idleUntil(splash::isFinishing, 30000));
		Intent install = started();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(resources().getServiceInfo().getApkDirPath(), apk.getParent());
		assertEquals(Files.size(server.dataDir().resolve("apk/kfc-1.1.apk")), apk.length());

		// forced, no: the app ends
		server.publish("apkForced", "true");
		SplashAct forced = launch();
		AppDriver.answer(AppDriver.shownDialog(), false);
		// For a forced update, declining ends the app: the splash finishes, and started returns
		// null because no activity was started.
		assertTrue(forced.isFinishing());
		assertNull(started());
	}

	@Test
	public void failedCheckShowsItsMessageAndGoesOn() throws Exception {
		server.publish("resourceVersion", "9.9"); // nothing published for this mobilet: 2005
		goesOnWith(R.string.upgrade_server_error);
		// Each replacement of mobiletMetaByServer stays in force for the launches after it, so the
		// order matters: an ok status carrying errorCode 2100 gives upgrade_parse_errcode_fail,
		// and a body cut off after its first key gives upgrade_no_meta.
		server.endpoint("mobiletMetaByServer", ex -> ex.json(Json.obj("status", "ok", "errorCode", "2100")));
		goesOnWith(R.string.upgrade_parse_errcode_fail);
		server.endpoint("mobiletMetaByServer", ex -> ex.file("application/json", "meta", "{\"status\":".getBytes()));
		goesOnWith(R.string.upgrade_no_meta);
		server.stop();
		goesOnWith(R.string.upgrade_no_meta);
	}

	@Test
	public void brokenResourceZipKeepsTheInstalledVersion() throws Exception {
		server.publish("resourceVersion", "1.1");
		// Each failure is tried in turn against the same installed 1.0: a 404 and a 204 with no
		// body both end as "download error", and bytes that are no zip end as "unzip error".
		server.endpoint("downloadMobiletDiff", ex -> ex.fail(404, "gone"));
		installFails("download error");
		server.endpoint("downloadMobiletDiff", ex -> ex.fail(204, "")); // a status with no body
		installFails("download error");
		server.endpoint("downloadMobiletDiff", ex -> ex.file("application/zip", "r.zip", "no zip".getBytes()));
		installFails("unzip error");
		// The only entry's two ".." steps climb above the KFC_MOS folder; the upgrade reports it
		// as "unzip error" and leaves no escaped.txt in the download folder's parent.
		final byte[] escaping = zip("KFC_MOS/../../escaped.txt");
		server.endpoint("downloadMobiletDiff", ex -> ex.file("application/zip", "r.zip", escaping));
		installFails("unzip error");
		assertFalse(new File(new File(resources().getServiceInfo().getDownloadPath()).getParent(), "escaped.txt")
				.exists());
	}

	/** A cancel while the resource zip comes in (the splash's, on the main thread) ends the download at its next part. */
	@Test
	public void upgradeIsCancelledWhileItDownloads() throws Exception {
		// The upgrade is started only once the KFC_MOS record exists with status 3; app() is
		// checked for null before its status is read.
		assertTrue(AppDriver.idleUntil(() -> app() != null && app().getStatus() == 3, 30000));
		// The latch holds back the second chunk, so the download is still reading its body when
		// the cancel is issued.
		CountDownLatch more = new CountDownLatch(1);
		ServerSocket held = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = held.accept()) {
				OutputStream out = s.getOutputStream();
				// The head promises 100000 bytes but only 10000 follow before the wait, so the
				// client can neither finish nor reach the end of the stream on its own.
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.write(new byte[10000]);
				out.flush();
				more.await(30, TimeUnit.SECONDS);
				out.write(new byte[10000]);
				out.flush();
			} catch (Exception e) {
			}
		}).start();
		YumAppManager apps = (YumAppManager) SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
		List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
		new Thread(() -> apps.upgradeApp("KFC_MOS", "http://127.0.0.1:" + held.getLocalPort() + "/r.zip",
				new IAppManager.UpgradeListener() {
					public void onStatusChange(App app, int status, String err) {
						statuses.add(status);
					}

					public void onProgressUpdated(App app, int progress) {
						// Progress is stored as 1000 plus its value so that it can be told apart
						// from status codes in the same list; for example, progress 10 is stored
						// as 1010.
						statuses.add(1000 + progress);
					}
				})).start();
		// Any entry of 1000 or more means bytes are flowing, so the cancel below arrives while a
		// read is in progress.
		assertTrue(AppDriver.idleUntil(() -> statuses.stream().anyMatch(s -> s >= 1000), 10000));
		Thread cancel = new Thread(() -> apps.cancelAppUpgrade("KFC_MOS"));
		cancel.start();
		cancel.join(5000);
		// A cancel thread still alive after 5 seconds means cancelAppUpgrade blocked until the
		// download ended; the flag is read before the latch is released, because releasing it lets
		// the download finish and the cancel return.
		boolean waited = cancel.isAlive();
		more.countDown();
		assertFalse("the cancel waited for the download", waited);
		assertTrue(AppDriver.idleUntil(() -> statuses.contains(-1), 10000));
		assertEquals("1.0", app().getVersion());
		held.close();
	}

	/** A resource upgrade whose download fails is reported to the listener as a failure. */
	@Test
	public void failedResourceUpgradeIsNotASuccess() throws Exception {
		server.publish("resourceVersion", "1.1");
		server.endpoint("downloadMobiletDiff", ex -> ex.fail(404, "gone"));
		SplashAct splash = launch();
		List<String> heard = new ArrayList<String>();
		// A dynamic proxy implements OnUpgradeListener and records each called method's name with
		// its first argument, so whichever callback the upgrader makes shows up in heard.
		new AppUpgrader("KFC_MOS", splash).execute((AppUpgrader.OnUpgradeListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { AppUpgrader.OnUpgradeListener.class },
				(proxy, method, args) -> {
					heard.add(method.getName() + (args == null ? "" : " " + args[0]));
					return null;
				}));
		assertTrue(AppDriver.idleUntil(() -> !heard.isEmpty(), 30000));
		assertEquals("[onUpgradeFail download error]", heard.toString());
	}

	private void goesOnWith(int message) {
		launch();
		assertEquals(AppDriver.app().getString(message), ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
	}

	private void installFails(String error) {
		launch();
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertEquals("1.0", app().getVersion());
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
	}

	/** The launcher's start, until the splash leaves or asks. */
	private static SplashAct launch() {
		final SplashAct splash = AppDriver.start(SplashAct.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(AppDriver.idleUntil(() -> splash.isFinishing() || AppDriver.shownDialog() != null, 30000));
		return splash;
	}

	private static Intent started() {
		// getNextStartedActivity removes the intent it returns, so successive calls step through
		// the started activities and give null once none is left.
		return shadowOf(AppDriver.app()).getNextStartedActivity();
	}

	private static App app() {
		return ((SmartMobileAppManager) SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE"))
				.getApp("KFC_MOS");
	}

	private static IResourceManager resources() {
		return (IResourceManager) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
	}

	private static byte[] zip(String entry) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the ZipOutputStream in try-with-resources writes the archive's central
		// directory, so toByteArray has to come after the block.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write("x".getBytes());
		}
		return out.toByteArray();
	}
}
