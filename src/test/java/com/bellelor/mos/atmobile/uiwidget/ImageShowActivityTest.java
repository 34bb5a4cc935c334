/*
 * Tests the picture pager activity, which is started with an "option" JSON string giving the
 * current index and a list of files. The first test serves a JPEG through the stub server, writes
 * a local 16×16 PNG, and then checks the dot indicator, that the download is cached in the
 * download folder, and the decoded bitmaps. The second test checks the page-number text shown for
 * six pictures.
 */
package com.bellelor.mos.atmobile.uiwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.ResourceService;
import com.hp.smartmobile.service.StorageService;

import stubserver.StubServer;

/**
 * Native graphics makes bitmaps encode and decode with real pixels, so widths and the screenshot
 * are meaningful.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageShowActivityTest extends AppTest {

	/** A local and a remote picture (downloaded into the download folder and cached), one dot per page. */
	@Test
	public void pagesLocalAndRemotePictures() throws Exception {
		Path data = StubServer.copyData(Paths.get("stubs/server/data"), Files.createTempDirectory("data"));
		// Copying the JPEG into the web folder makes the server serve it as /kfc/10.jpg.
		Files.copy(data.resolve("files/10.jpg"), data.resolve("web/10.jpg"));
		StubServer server = new StubServer(data, Integer.getInteger("stub.server.port", 18080), "/kfc").start();
		try {
			ResourceService resources = (ResourceService) SmartMobile.singleton().getServiceLocator()
					.lookupService("RESOURCE_SERVICE");
			StorageService storage = (StorageService) SmartMobile.singleton().getServiceLocator()
					.lookupService("STORAGE_SERVICE");
			// The cached file's location is checked against the download path, so that path must
			// be known first.
			assertTrue(AppDriver.idleUntil(() -> resources.getServiceInfo() != null
					&& resources.getServiceInfo().getDownloadPath() != null, 30000));
			String local = new File(AppDriver.app().getCacheDir(), "local.png").getPath();
			FileOutputStream out = new FileOutputStream(local);
			// The 16-pixel width is checked on page 0 further down.
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			String remote = "http://127.0.0.1:" + server.port() + "/kfc/10.jpg";

			// curr 1 selects the middle of three pages, so dot 1 is enabled and dot 0 is not.
			ImageShowActivity show = open(1, local, remote, local);
			LinearLayout dots = (LinearLayout) show.findViewById(R.id.ll_points);
			assertEquals(3, dots.getChildCount());
			assertTrue(dots.getChildAt(1).isEnabled());
			assertFalse(dots.getChildAt(0).isEnabled());
			assertTrue(AppDriver.idleUntil(() -> storage.getCachedFile(remote) != null, 10000));
			assertTrue(storage.getCachedFile(remote).startsWith(resources.getServiceInfo().getDownloadPath()));
			// Pages are tagged with their index.
			ImageView page = (ImageView) show.viewPager.findViewWithTag(1);
			// The remote picture loads on another thread, so this polls until page 1's bitmap has
			// width 8.
			assertTrue(AppDriver.idleUntil(() -> ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 8, 10000));
			assertEquals(16, ((BitmapDrawable) ((ImageView) show.viewPager.findViewWithTag(0)).getDrawable()).getBitmap().getWidth());
			AppDriver.screenshot(show.getWindow().getDecorView(), "ImageShowActivity");

			// Turning the page moves the enabled dot from 1 to 2.
			show.viewPager.setCurrentItem(2);
			assertTrue(dots.getChildAt(2).isEnabled());
			assertFalse(dots.getChildAt(1).isEnabled());
		} finally {
			server.stop();
		}
	}

	/** Above five pictures the indicator is "n/total". */
	@Test
	public void manyPicturesShowPageNumbers() throws Exception {
		// None of these six files exists; only the indicator text is checked.
		ImageShowActivity show = open(0, "a", "b", "c", "d", "e", "f");
		TextView text = (TextView) show.findViewById(R.id.ll_tx1);
		assertEquals("1/6", text.getText().toString());
		// Page indexes count from 0, so item 3 shows as "4/6".
		show.viewPager.setCurrentItem(3);
		assertEquals("4/6", text.getText().toString());
	}

	private static ImageShowActivity open(int curr, String... urls) throws Exception {
		JSONArray files = new JSONArray();
		for (String url : urls) {
			// local names resolve in the temp folder, not the working directory
			String path = url.contains("/") ? url : System.getProperty("java.io.tmpdir") + "/" + url;
			files.put(new JSONObject().put("title", url).put("url", path));
		}
		String option = new JSONObject().put("curr", curr).put("files", files).toString();
		return AppDriver.start(ImageShowActivity.class,
				new Intent(AppDriver.app(), ImageShowActivity.class).putExtra("option", option));
	}
}
