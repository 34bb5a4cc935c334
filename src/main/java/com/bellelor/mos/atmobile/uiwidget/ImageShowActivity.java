/*
 * Shows a swipeable set of images passed as a JSON "option" extra, opening at the index given by
 * "curr". setupViews parses the option, puts one null slot per file in photoViews, inflates the
 * layout, builds the page indicator and then attaches the adapter. getPhotoView returns the view
 * already held in photoViews for a position, or builds a fresh one. Remote URLs are read from the
 * storage service's cache or downloaded on a background thread while a placeholder shows; other
 * URLs are decoded as local paths. onPageSelected keeps the indicator in step: dots for 2 to 5
 * images, an "n/total" text above 5, and nothing for 0 or 1.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import bc.DensityUtil;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.ResourceService;
import com.hp.smartmobile.service.StorageService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageShowActivity extends Activity implements
		OnPageChangeListener {

	MyViewPager viewPager;
	private List<ZoomImageView> photoViews;
	private ImagePagerAdapter adapter;
	private TextView pageIndicatorText;

	private LinearLayout pointsLayout;

	/**
	 * Last selected page; onPageSelected reads it to switch off the previous dot before
	 * overwriting it.
	 */
	private int currentPosition = 0;

	private JSONArray files;

	private int screenWidth;
	private int screenHeight;
	/**
	 * Stays null if parsing fails before "curr" is read, and currentPosition then stays 0.
	 */
	private Integer currentIndex;

	/**
	 * True from onCreate until onDestroy.
	 */
	boolean isAlive;

	Bitmap loadingBitmap;
	Handler handler = new ImageShowHandler(this);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is called later inside setupViews.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isAlive = true;
		photoViews = new ArrayList<ZoomImageView>();
		// Decoded once and shown for every page that is still downloading or whose file fails to
		// decode.
		loadingBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.loading)).getBitmap();
		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		isAlive = false;
		super.onDestroy();
	}

	private void setupViews() {
		String option = getIntent().getExtras().getString("option");

		// Parse errors are only logged; files may stay null, getFileCount then returns 0, and no
		// pages or indicator are built.
		try {
			JSONObject opt = new JSONObject(option);
			files = opt.getJSONArray("files");

			currentIndex = opt.getInt("curr");
			currentPosition = this.currentIndex;
		} catch (Exception e) {
			e.printStackTrace();
		}

		WindowManager wm = this.getWindowManager();

		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();

		// One null per file, so getPhotoView can index by position and tell which pages have no
		// view yet.
		for (int i = 0, len = getFileCount(); i < len; i++) {
			photoViews.add(null);
		}

		setContentView(R.layout.activity_imageshow_viewpager);

		viewPager = (MyViewPager) findViewById(R.id.viewpager);
		pointsLayout = (LinearLayout) findViewById(R.id.ll_points);
		pageIndicatorText = (TextView) findViewById(R.id.ll_tx1);

		setupIndicator();

		adapter = new ImagePagerAdapter(this);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);

		// Example: with curr 2 and 4 files the third dot is enabled; with 8 files the text reads
		// "3/8".
		if (getFileCount() > 1 && getFileCount() <= 5) {
			pointsLayout.getChildAt(currentPosition).setEnabled(true);
		} else if (getFileCount() > 5) {
			pageIndicatorText.setText((currentPosition + 1) + "/"
					+ getFileCount());
		}

		viewPager.setCurrentItem(currentPosition);
	}

	private void setupIndicator() {

		if (getFileCount() <= 1) {
			pageIndicatorText.setVisibility(View.GONE);
		} else if (getFileCount() > 1 && getFileCount() <= 5) {
			pageIndicatorText.setVisibility(View.GONE);

			// Each dot is a 4dp square; only dots after the first get a left margin, so 3 dots
			// span 3*4 + 2*16 = 44dp.
			int dotRadius = DensityUtil.dpToPx(this, 4);
			int dotMargin = DensityUtil.dpToPx(this, 16);

			for (int i = 0, len = getFileCount(); i < len; i++) {
				View view = new View(this);
				view.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.imageshow_background));

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						dotRadius, dotRadius);

				if (i == 0) {
					params.leftMargin = 0;
				} else {
					params.leftMargin = dotMargin;
				}

				view.setLayoutParams(params);
				// Every dot starts disabled; setupViews and onPageSelected enable only the
				// selected one.
				view.setEnabled(false);
				pointsLayout.addView(view);
			}
		} else {
			pageIndicatorText.setVisibility(View.VISIBLE);
		}
	}

	final int getFileCount() {
		return files != null ? files.length() : 0;
	}

	final View getPhotoView(int position) {
		StorageService scs = (StorageService) SmartMobile.singleton()
				.getServiceLocator()
				.lookupService("STORAGE_SERVICE");
		ZoomImageView photoView = photoViews.get(position);

		if (photoView == null) {
			Bitmap bitmap = null;

			try {
				photoView = new ZoomImageView(this);
				photoView.setTag(position);

				photoView.setOnPhotoTapListener(new PhotoTapListener(this));

				JSONObject info = files.getJSONObject(position);
				// an entry without a title is rejected
				info.getString("title");
				String url = info.getString("url");

				// Uses contains, so any URL holding either scheme anywhere in it is treated as
				// remote.
				if (url.contains("http://") || url.contains("https://")) {
					// A null path means the URL is not cached yet, so the else branch downloads
					// it.
					String path = scs.getCachedFile(url);

					if (path != null) {
						bitmap = BitmapFactory.decodeFile(path,
								new BitmapFactory.Options());

						if (bitmap == null) {
							// cached file is unreadable, drop it
							bitmap = loadingBitmap;
							scs.removeCache(url);
						}
					} else {
						String downloadPath = ((ResourceService) SmartMobile
								.singleton()
								.getServiceLocator()
								.lookupService("RESOURCE_SERVICE"))
								.getServiceInfo().getDownloadPath();
						// Names the file after the current time in milliseconds plus ".jpg".
						String fileName = (new Date()).getTime() + ".jpg";
						String imagePath = downloadPath + "/" + fileName;

						// The task runs on a new thread, so this method returns at once with the
						// placeholder; it gets the position as well as the target path.
						Runnable runner = new ImageDownloadTask(this, url,
								downloadPath, fileName, scs, imagePath,
								position);
						(new Thread(runner)).start();

						// show the placeholder until the download finishes
						bitmap = loadingBitmap;
					}
				} else {

					// A non-remote URL is treated as a file path; a failed decode falls back to
					// the placeholder.
					bitmap = BitmapFactory.decodeFile(url,
							new BitmapFactory.Options());

					if (bitmap == null) {
						bitmap = loadingBitmap;
					}
				}

				photoView.setImageBitmap(bitmap);
				// The listener gets the bitmap shown now, which for a page still downloading is
				// the placeholder.
				photoView.setOnLongClickListener(new ImageLongClickListener(
						this, bitmap));
			} catch (Exception e) {
				// A missing "title" or "url" lands here; if the view was already created it is
				// returned without an image.
				e.printStackTrace();
			}

		}

		return photoView;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Example: moving from page 1 to 2 with 3 files turns dot 1 off and dot 2 on; with 7 files
		// the text becomes "3/7". currentPosition is updated last because it names the previous
		// dot.
		if (getFileCount() > 1 && getFileCount() <= 5) {
			pointsLayout.getChildAt(currentPosition).setEnabled(false);
			pointsLayout.getChildAt(position).setEnabled(true);
		} else if (getFileCount() > 5) {
			pageIndicatorText.setText((position + 1) + "/" + getFileCount());
		}
		currentPosition = position;
	}
}
