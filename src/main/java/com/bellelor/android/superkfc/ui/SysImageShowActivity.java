/*
 * Shows a picture described by the JSON "option" extra, with "name" as its title and "pic" as its
 * URL, scaled to the screen width, and lets the user save it to the device's pictures.
 * CouponManager.loadImage is given the handler. A bitmap it returns at once is shown directly, and
 * a Bitmap posted to the handler goes through the same showImage. Only the bitmap last shown is
 * kept, and that is the one the save button stores.
 */
package com.bellelor.android.superkfc.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.DownloadService;
import com.hp.smartmobile.service.UiService;
import com.smart.sdk.android.ui.BaseActivity;
import manager.AuthApi;
import manager.CouponManager;
import util.DisplayScaler;

import org.json.JSONObject;

public class SysImageShowActivity extends BaseActivity {
	UiService uiService;
	DownloadService downloadService;
	
	ImageView image;
	
	TextView nameText;
	
	String name;
	String picUrl;
	
	Bitmap bitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_activity_imageshow);
		
		uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
		downloadService = (DownloadService) SmartMobile.singleton().getServiceLocator().lookupService("DOWNLOAD_SERVICE");
		
		bindViews();
		loadFromIntent();
	}
	
	private void bindViews() {
		image = (ImageView) this.findViewById(R.id.iv_1);
		nameText = (TextView) this.findViewById(R.id.coupon_main_tv1);
		this.findViewById(R.id.sys_imageshow_tv2).setOnClickListener(new SysImageShowActionClickListener(this));
		this.findViewById(R.id.common_iv_back).setOnClickListener(new SysImageShowBackClickListener(this));
	}
	
	private void loadFromIntent() {
		try {
			Bundle extras = getIntent().getExtras();
			// Null extras are checked here, so a missing bundle leads straight to prepare without
			// showing anything.
			String objJson = extras == null ? null : extras.getString("option");
			if (objJson != null && !objJson.equals("")) {
				JSONObject objOption = new JSONObject(objJson);
				// optString gives an empty string for an absent key, and the name is shown only
				// when DisplayScaler.isNotEmpty accepts it.
				name = objOption.optString("name");
				if (DisplayScaler.isNotEmpty(name)) {
					nameText.setText(name);
				}
				picUrl = objOption.optString("pic");
				if (DisplayScaler.isNotEmpty(picUrl)) {
					Bitmap pic = CouponManager.getInstance().loadImage(currentActivity, downloadService, active, null, null, picUrl, 0, null, handler);
					if (pic != null) {
						showImage(pic);
					}
				}
			}

			AuthApi.getInstance().prepare();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showImage(Bitmap pic) {
		// Until an image arrives this field stays null, and the save button then does nothing.
		bitmap = pic;
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		LinearLayout.LayoutParams lpImage = (LinearLayout.LayoutParams) image.getLayoutParams();
		// Keeps the aspect ratio at full screen width, multiplying before dividing so the integer
		// arithmetic keeps precision. For example, an 800×600 bitmap on a 1080-pixel screen gets
		// 600×1080/800 = 810 pixels of height.
		lpImage.height = bitmap.getHeight() * width / bitmap.getWidth();
		lpImage.width = width;
		image.setImageBitmap(bitmap);
		image.setLayoutParams(lpImage);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private Handler handler = new SysImageShowHandler(this);

	/** Keeps the shown image, under its name, in the pictures of the device. */
	static class SysImageShowActionClickListener implements View.OnClickListener {
		private final SysImageShowActivity activity;

		SysImageShowActionClickListener(SysImageShowActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			if (activity.bitmap != null) {
				// The name is used as the picture's title. insertImage returns null when storing
				// fails, which selects the failure message.
				String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), activity.bitmap,
						activity.name, null);
				activity.uiService.alert(activity.getString(uri != null ? R.string.imageshow_saved : R.string.imageshow_save_failed));
			}
		}
	}

	static class SysImageShowBackClickListener implements View.OnClickListener {
		private final SysImageShowActivity activity;

		SysImageShowBackClickListener(SysImageShowActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/** The downloaded image. */
	static class SysImageShowHandler extends Handler {
		private final SysImageShowActivity activity;

		SysImageShowHandler(SysImageShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a Bitmap, because the cast would throw on anything else.
			activity.showImage((Bitmap) msg.obj);
		}
	}
}
