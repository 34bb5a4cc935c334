package com.bellelor.android.superkfc.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.UiService;
import com.smart.sdk.android.ui.BaseActivity;
import manager.AuthApi;

import org.json.JSONObject;

public class RegistStep1Activity extends BaseActivity {

	RegistStep1Activity self;

	UiService uiService;

	EditText phoneInput;
	EditText inviteInput;
	EditText verifyCodeInput;

	LinearLayout container;

	Button nextButton;
	Button secondButton;
	Button verifyButton;

	String phone;

	CaptchaDialog progressDialog;

	int step;

	boolean active12 = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_activity_step1);
		
		self = this;

		uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");

		step = 1;
		active12 = true;

		bindViews();
		loadPhoneFromIntent();
	}
	
	private void bindViews() {
		verifyCodeInput = (EditText) findViewById(R.id.regist_step1_et2);
		verifyCodeInput.addTextChangedListener(new RegistStep1CodeTextWatcher(this));

		nextButton = (Button) findViewById(R.id.regist_step1_bt1);
		nextButton.setOnClickListener(new RegistStep1NextClickListener(this));

		secondButton = (Button) findViewById(R.id.regist_step1_bt2);
		secondButton.setOnClickListener(new RegistStep1SecondClickListener(this));
		
		verifyButton = (Button) findViewById(R.id.login_verify2_bt2);
		verifyButton.setOnClickListener(new RegistStep1VerifyClickListener(this));
		
		this.findViewById(R.id.common_iv_back).setOnClickListener(new RegistStep1BackClickListener(this));
		
		phoneInput = (EditText) findViewById(R.id.regist_step1_et1);

		inviteInput = (EditText) findViewById(R.id.regist_step2_et4);
		container = (LinearLayout) findViewById(R.id.login_verify_rl4);
	}
	
	private void loadPhoneFromIntent() {
		try {
			Bundle extras = getIntent().getExtras();
			String objJson = extras.getString("option");
			if (objJson != null && objJson != "") {
				JSONObject objOption = new JSONObject(objJson);
				this.phone = objOption.getString("phone");
				phoneInput.setText(this.phone);
			}

			AuthApi.getInstance().prepare();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void requestVerifyCode() {
		self.runOnUiThread(new RegistStep1SendCodeUiTask(this));
		AuthApi.getInstance().sendVerifyCode(self, phoneInput.getText().toString().trim(), null, new RegistStep1SendCodeCallback(this));
		
	}
	
	final void showCaptchaDialog(Bitmap codeBitmap, String errorDetails) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = CaptchaDialog.show(self, true, codeBitmap, errorDetails);
	}
	
	public void submitRegistration() {
		self.runOnUiThread(new RegistStep1VerifyUiTask(this));
		AuthApi.getInstance().checkVerifyCode(self, phone, verifyCodeInput.getText().toString().trim(), new RegistStep1VerifyCallback(this));
		
	}
	
	public void openRegistStep3(String token) {
		Intent intent = new Intent(self , RegistStep3Activity.class);
		String objJson = buildRegistJson(token);
		intent.putExtra("option", objJson);
		RegistStep1Activity.this.startActivity(intent);
	}

	public String buildRegistJson(String token) {
		String objJson = null;
		try {
			JSONObject objOption = new JSONObject();
			objOption.put("phone", phoneInput.getText().toString());
			objOption.put("token", token);
			objJson = objOption.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return objJson;
	}

	public void startCountdown() {
		RegistStep1Activity.this.nextButton.setEnabled(false);
		new Thread(new RegistStep1CountdownTask(this)).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		active12 = false;
	}

	Handler sendCodeHandler = new RegistStep1SendCodeHandler(this);
	Handler verifyHandler = new RegistStep1VerifyHandler(this);
	Handler registHandler = new RegistStep1RegistHandler(this);
}
