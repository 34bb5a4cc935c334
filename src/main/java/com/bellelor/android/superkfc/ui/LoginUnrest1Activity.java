/*
 * Opened by LoginVerify1Activity when its code request returns -102, with the phone in the
 * "option" JSON. It keeps that phone and forwards it, as new option JSON, to the registration
 * screen or the verify screen. buildOptionJson serves all three navigation methods, so each target
 * receives the same one-key JSON. showCaptchaDialog swaps any open popup for a new CaptchaPopup.
 */
package com.bellelor.android.superkfc.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.UiService;
import com.smart.sdk.android.ui.BaseActivity;

import org.json.JSONObject;

import manager.AuthApi;

public class LoginUnrest1Activity extends BaseActivity {
	LoginUnrest1Activity activity;
	EditText phoneInput;
	ImageView captchaImage;
	CaptchaPopup captchaDialog;

	boolean alive;
	UiService uiService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_activity_unrest1);
		activity = this;
		alive = true;
		uiService = (UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
		initViews();
		loadIntentData();
	}

	private void initViews() {
		View nextbt = findViewById(R.id.login_verify_bt1);
		nextbt.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				goToVerify2();
			}
			
		});
		
		// Never filled here; buildOptionJson reads the phone field, not this view.
		phoneInput = (EditText)findViewById(R.id.login_verify_hpone_et1);
		captchaImage = (ImageView)findViewById(R.id.regist_step2_iv9);
		captchaImage.setOnClickListener(new OnClickListener(){
		public void onClick(View arg0) {
				
			}
		
		});
		View resendButton = findViewById(R.id.regist_step2_rl14);
		resendButton.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				
			}
		
		});
		
		// The registration link passes on the phone that came in, not anything typed on this
		// screen.
		View registbt = findViewById(R.id.login_unrest1_ll_1);
		registbt.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				goToRegister();
				
			}
			
		});
		View backbt = findViewById(R.id.common_iv_back);
		backbt.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				activity.finish();
				
			}
			
		});
		
	}

	

	private void loadIntentData() {
		try {

			Bundle extras = getIntent().getExtras();
			String option = extras.getString("option");
			if (option != null && !"".equals(option)) {
				JSONObject jsonObj = new JSONObject(option);
				// optString leaves phone null when the key is missing.
				phone = jsonObj.optString("phone", null);
			}
			 // Runs only when the lines above did not throw, for example when extras was present.
			 AuthApi.getInstance().prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private String phone;
	
	public void goToRegister() {
		Intent intent = new Intent(activity, RegistStep1Activity.class);
		intent.putExtra("option", buildOptionJson());
		startActivity(intent);
	}
	
	public void goToVerify2() {
		Intent intent = new Intent(activity, LoginVerify2Activity.class);
		intent.putExtra("option", buildOptionJson());
		startActivity(intent);
	}
	public void goToBysms() {
		Intent intent = new Intent(activity, LoginBysms1Activity.class); 
		intent.putExtra("option", buildOptionJson());
		startActivity(intent);
	}
	
	/**
	 * A phone of "123" gives {"phone":"123"}; a null phone gives {} because JSONObject.put with
	 * null removes the name; a JSON failure returns null.
	 */
	public String buildOptionJson() {
		String optionText = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("phone", phone);
			optionText = jsonObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return optionText;
	}
	
	
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
		}

	};

	
	/**
	 * Only the newest popup is kept in captchaDialog. An existing one is dismissed before
	 * it is replaced.
	 */
	final void showCaptchaDialog(Bitmap retBitmap, final String formId) {
		// Keeps one popup at a time: an earlier popup is dismissed before the new one is stored in
		// captchaDialog.
		if (captchaDialog != null) {
			captchaDialog.dismiss();
		}
		captchaDialog = CaptchaPopup.show(
				activity, 
				true,
				new CaptchaListener() {
					public void onNext(final String captcha) {
					}
				});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		
	}
	
}
