/*
 * Each test checks one behavior of a framework piece inside the app that AppTest has started and
 * waited for. The tests cover browsing, storage, the activity stack, the content provider, layout,
 * compression and listeners. They work on process-wide singletons such as ActivityStack and
 * SmartMobile, which AppTest's @After resets between tests.
 */
package com.hp.smartmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import activitystack.ActivityStack;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellelor.mos.atmobile.uiwidget.KeyboardBasedFrameLayout;
import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.Status;
import com.hp.smartmobile.service.IAppManager;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.ui.InAppBrowserAct;
import com.smart.sdk.android.ui.BaseActivity;

/**
 * Native graphics lets the browser test draw a real screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameworkPartsTest extends AppTest {

	/** The in-app browser opens its page; web links stay in it, other schemes go to their app. */
	@Test
	public void inAppBrowserOpensItsPage() throws Exception {
		InAppBrowserAct browser = AppDriver.start(InAppBrowserAct.class, new Intent(AppDriver.app(), InAppBrowserAct.class));
		WebView web = (WebView) browser.findViewById(R.id.webView);
		// The browser is started without extras, so this checks the page it opens by default.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://"));
		AppDriver.screenshot(browser.getWindow().getDecorView(), "InAppBrowserAct");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A true return means the client took the link and loaded it in the same web view.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/a"));
		assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
		// For a non-web scheme the return value is not checked; the test checks only the VIEW
		// intent that the browser started.
		client.shouldOverrideUrlLoading(web, "tel:10086");
		Intent dial = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "News");
		assertEquals("News", browser.getTitle());
	}

	/** The logs folder made in internal storage is readable by others (mode 7755). */
	@Test
	public void internalLogsFolderIsWorldReadable() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String logs = SmartMobile.singleton().getLogsFolder();
		assertTrue(Files.getPosixFilePermissions(Paths.get(logs)).contains(PosixFilePermission.OTHERS_READ));
	}

	/** A BaseActivity is on the activity stack from its start until the back key. */
	@Test
	public void baseActivityKeepsTheActivityStack() throws Exception {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// The stack's private list is read by reflection to see membership directly.
		Field f = ActivityStack.class.getDeclaredField("activities");
		f.setAccessible(true);
		List<?> stack = (List<?>) f.get(ActivityStack.getInstance());
		assertTrue(activity.active && activity.currentActivity == activity && stack.contains(activity));
		activity.onBackPressed();
		assertFalse(stack.contains(activity));
		assertTrue(activity.isFinishing());
	}

	/** A BaseActivity closed without the back key leaves the activity stack when it is destroyed. */
	@Test
	public void aFinishedBaseActivityLeavesTheActivityStack() throws Exception {
		org.robolectric.android.controller.ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class).setup();
		Field f = ActivityStack.class.getDeclaredField("activities");
		f.setAccessible(true);
		c.get().finish();
		// The activity finishes without the back key and is then driven through pause, stop and
		// destroy, where it must leave the stack.
		c.pause().stop().destroy();
		assertFalse(((List<?>) f.get(ActivityStack.getInstance())).contains(c.get()));
	}

	/** The provider serves the installed web app's files, and nothing outside the apps folder. */
	@Test
	public void localFileProviderServesInstalledApps() throws Exception {
		IAppManager apps = (IAppManager) SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
		// The test waits up to 30 s for the KFC_MOS app to be known and reach status 3 before
		// reading its files.
		assertTrue(AppDriver.idleUntil(() -> apps.getApp("KFC_MOS") != null && apps.getApp("KFC_MOS").getStatus() == 3, 30000));
		App app = apps.getApp("KFC_MOS");
		ContentResolver resolver = AppDriver.app().getContentResolver();
		String base = "content://yum.superkfc.jscontent/";
		try (InputStream in = resolver.openInputStream(Uri.parse(base + "KFC_MOS/index.html"))) {
			assertEquals(new String(Files.readAllBytes(Paths.get(app.getPath(), "index.html")), StandardCharsets.UTF_8),
					new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// A file is written two levels above the app's folder so the traversal request has a real
		// target that must still be refused.
		Files.write(Paths.get(app.getPath(), "../../outside.txt"), new byte[] { 1 });
		for (String outside : new String[] { "KFC_MOS/../../outside.txt", "KFC_MOS/missing.html" }) {
			try {
				// Both the traversal path and the missing file must throw FileNotFoundException.
				// Reaching fail means the provider served a stream.
				resolver.openInputStream(Uri.parse(base + outside)).close();
				fail(outside);
			} catch (FileNotFoundException expected) {
			}
		}
	}

	/** The layout reports the keyboard from its height: the first height, then smaller (shown), then back (hidden). */
	@Test
	public void keyboardLayoutReportsShowAndHide() {
		KeyboardBasedFrameLayout layout = new KeyboardBasedFrameLayout(AppDriver.app());
		final List<Integer> states = new ArrayList<Integer>();
		layout.setOnKeyboardStateChangeListener(new KeyboardBasedFrameLayout.OnKeyboardStateChangeListener() {
			public void onKeyBoardStateChange(KeyboardBasedFrameLayout l, int state) {
				states.add(state);
			}
		});
		// The first height, 800, gives state 1; shrinking to 500 gives 3; growing back to 800
		// gives 2.
		layout.layout(0, 0, 480, 800);
		layout.layout(0, 0, 480, 500);
		layout.layout(0, 0, 480, 800);
		assertEquals(Arrays.asList(1, 3, 2), states);
	}

	/** Deflate data cut short gives null, as other bad data does, instead of inflating for ever. */
	@Test
	public void truncatedDataDecompressesToNull() throws Exception {
		byte[] packed = Utils.compress("hello hello hello".getBytes(StandardCharsets.UTF_8));
		assertEquals("hello hello hello", new String(Utils.decompress(packed), StandardCharsets.UTF_8));
		ExecutorService thread = Executors.newSingleThreadExecutor();
		try {
			// Four bytes are cut from the end. The call runs on its own thread with a 10 s limit,
			// so endless inflating fails with a TimeoutException instead of hanging the test;
			// shutdownNow then interrupts it.
			assertNull(thread.submit(() -> Utils.decompress(Arrays.copyOf(packed, packed.length - 4))).get(10, TimeUnit.SECONDS));
		} finally {
			thread.shutdownNow();
		}
	}

	/** A folder's zip keeps its subfolders: two files of one name in two of them are both kept. */
	@Test
	public void zipFolderKeepsSubfolders() throws Exception {
		Path folder = Files.createTempDirectory("folder");
		// Both files are named x.txt, in folders a and b, and each holds its own relative path as
		// content.
		for (String name : new String[] { "a/x.txt", "b/x.txt" }) {
			Files.createDirectories(folder.resolve(name).getParent());
			Files.write(folder.resolve(name), name.getBytes(StandardCharsets.UTF_8));
		}
		File zip = Files.createTempFile("folder", ".zip").toFile();
		Utils.zipFolder(folder.toString(), zip.getPath());
		try (ZipFile z = new ZipFile(zip)) {
			assertEquals("b/x.txt", new String(z.getInputStream(z.getEntry("b/x.txt")).readAllBytes(), StandardCharsets.UTF_8));
			// Exactly two entries means neither file replaced the other and no extra entries were
			// added.
			assertEquals(2, z.size());
		}
	}

	/** A listener that unregisters itself in its callback keeps the next one from missing the status. */
	@Test
	public void listenerMayUnregisterInItsCallback() {
		final SmartMobile smartMobile = SmartMobile.singleton();
		final List<String> heard = new ArrayList<String>();
		for (final String name : new String[] { "first", "second" }) {
			smartMobile.registerInitializationListener(new SmartMobileService.OnStatusChangeListener() {
				public void onStatusChange(Status status) {
					heard.add(name);
					// Each listener removes itself while being called, which is the case in which
					// the next one must still be reached.
					smartMobile.unRegisterInitializationListener(this);
				}

				public void onReady(SmartMobileService service) {
				}

				public void onFail(Exception e) {
				}
			});
		}
		smartMobile.onStatusChange(new Status());
		// The idle runs the callbacks in case they are posted to the main looper.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("first", "second"), heard);
	}
}
