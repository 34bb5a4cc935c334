/*
 * Shows the user's code, taken from the "code" field of the JSON in the "option" extra, three
 * ways: as formatted text, as a barcode, and as a QR code with a logo in its centre. onCreate
 * looks up the UI service, keeps the screen on, binds the views and draws the codes once. The
 * pixel sizes come from getters that convert a dip value once and cache it. A wake lock is taken
 * in onResume and let go in onPause, so it is held only while this screen is in front. The open…
 * methods start other screens with an empty JSON object as their "option" extra.
 */
package com.bellelor.android.superkfc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.UiService;
import com.smart.sdk.android.ui.BaseActivity;
import manager.CodeFormatter;
import util.BarcodeUtil;
import util.BitmapUtil;
import util.DisplayScaler;

import org.json.JSONObject;

public class MycodeActivity extends BaseActivity {
	
	UiService uiService;

	ImageView codeImage;
	TextView codeText;
	ImageView qrImage;
	
	/**
	 * Pixel sizes cached by the getters below. Null or 0 means not yet computed, so each getter
	 * converts its dip value through DisplayScaler.dipToPx on first use and returns the cached
	 * value afterwards.
	 */
	private Integer codeSize;
	private Integer logoSize;
	private Integer qrWidth;
	private Integer qrHeight;
	private Integer logoMargin;
	private Integer logoPadding;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycode_activity_main);
		// Must be set before showCodes runs, because the size getters and BarcodeUtil use
		// currentActivity as their context.
		currentActivity = this;

		uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		bindViews();
		showCodes();
	}
	
	private void bindViews() {
		codeText = (TextView) this.findViewById(R.id.mycode_main_tv_1);
		codeImage = (ImageView) this.findViewById(R.id.mycode_main_iv_2);
		qrImage = (ImageView) this.findViewById(R.id.mycode_main_iv_3);
		this.findViewById(R.id.mycode_main_bt_1).setOnClickListener(new MycodeButtonClickListener(this));

		// Full brightness: setScreenBrightness divides by 255, so this window's brightness becomes
		// 1.0 while the screen is shown.
		setScreenBrightness(currentActivity, 255);
	}

	private void showCodes() {
		try {
			Bundle extras = getIntent().getExtras();
			String objJson = extras.getString("option");
			// Without an option string nothing is drawn, and the views keep what the layout gave
			// them.
			if (objJson == null || objJson.equals("")) {
				return;
			}
			JSONObject objOption = new JSONObject(objJson);
			// getString throws when "code" is absent. The catch below then skips all three views,
			// so no text, barcode or QR code is set.
			String userCode = objOption.getString("code");
			// Only the text shows the formatted card number; the barcode and the QR code both
			// encode the raw code.
			String cardNo = CodeFormatter.getInstance().format(userCode);
			codeText.setText(cardNo);
			
			Bitmap codeBitmap = BarcodeUtil.createBarcode(currentActivity, userCode, getCodeSize(), getLogoSize(), false);
			if (codeBitmap != null) {
				codeImage.setImageBitmap(codeBitmap);
			}
			
			Bitmap tempLogo = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_qr);
			// The same margin and padding values go both to scaleBitmap here and to createQrCode
			// below.
			Bitmap logoBmp = BitmapUtil.scaleBitmap(tempLogo, getLogoMargin(), getLogoPadding(), 0);
			Bitmap qrBitmap = BitmapUtil.createQrCode(userCode, getQrWidth(), getQrHeight(), logoBmp, getLogoMargin(), getLogoPadding());
			if (qrBitmap != null) {
				qrImage.setImageBitmap(qrBitmap);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public Integer getCodeSize() {
		if (codeSize == null || codeSize == 0) {
			codeSize = DisplayScaler.dipToPx(256f, currentActivity);
		}
		return codeSize;
	}
	
	public Integer getLogoSize() {
		if (logoSize == null || logoSize == 0) {
			logoSize = DisplayScaler.dipToPx(64f, currentActivity);
		}
		return logoSize;
	}
	
	public Integer getQrWidth() {
		if (qrWidth == null || qrWidth == 0) {
			qrWidth = DisplayScaler.dipToPx(158f, currentActivity);
		}
		return qrWidth;
	}
	
	public Integer getQrHeight() {
		if (qrHeight == null || qrHeight == 0) {
			qrHeight = DisplayScaler.dipToPx(158f, currentActivity);
		}
		return qrHeight;
	}
	
	public Integer getLogoMargin() {
		if (logoMargin == null || logoMargin == 0) {
			logoMargin = DisplayScaler.dipToPx(15f, currentActivity);
		}
		return logoMargin;
	}
	
	public Integer getLogoPadding() {
		if (logoPadding == null || logoPadding == 0) {
			logoPadding = DisplayScaler.dipToPx(15f, currentActivity);
		}
		return logoPadding;
	}

	public void openRegistStep1() {
		Intent intent = new Intent(currentActivity, RegistStep1Activity.class);
		String objJson = buildOptionJson();
		intent.putExtra("option", objJson);
		startActivity(intent);
	}

	public void openLoginVerify2() {
		Intent intent = new Intent(currentActivity, LoginVerify2Activity.class);
		String objJson = buildOptionJson();
		intent.putExtra("option", objJson);
		startActivity(intent);
	}

	public void openLoginUnrest1() {
		Intent intent = new Intent(currentActivity, LoginUnrest1Activity.class);
		String objJson = buildOptionJson();
		intent.putExtra("option", objJson);
		startActivity(intent);
	}

	/**
	 * Always yields "{}" because no key is ever put. It is null only if toString threw, since the
	 * catch then leaves the initial value.
	 */
	public String buildOptionJson() {
		String objJson = null;
		try {
			JSONObject objOption = new JSONObject();
			objJson = objOption.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return objJson;
	}
	
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * A second call while wakeLock is non-null does nothing, so repeated onResume calls never
	 * stack acquisitions on more than one lock.
	 */
	public void acquireWakeLock(Context context) {
        if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
                wakeLock.acquire();
        }
	}

	public void releaseWakeLock() {
        // The isHeld check means release is only called on a held lock. Clearing the field lets
        // the next acquireWakeLock create a fresh one.
        if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
        }
	}

	public void setScreenBrightness(Activity activity, int value) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		// Maps 0..255 onto the 0.0..1.0 range the window expects; for example 128 gives about
		// 0.502 and 255 gives 1.0.
		params.screenBrightness = value / 255f;
		activity.getWindow().setAttributes(params);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with releaseWakeLock in onPause, so the lock lives only between resume and pause.
		acquireWakeLock(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseWakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private Handler handler = new MycodeHandler(this);

	/** Closes the code. */
	static class MycodeButtonClickListener implements View.OnClickListener {
		private final MycodeActivity activity;

		MycodeButtonClickListener(MycodeActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/** Nothing is sent to it. */
	static class MycodeHandler extends Handler {
		MycodeHandler(MycodeActivity activity) {
		}
	}
}
