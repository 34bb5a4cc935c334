/*
 * First registration step: the user enters a phone number, asks for an SMS verification code, then
 * submits the code. Each request goes through AuthApi with an ActionListener callback that posts
 * the raw result to a Handler created with the activity, and the Handler reads it as a TaskResult.
 * A sent code starts a 60-second countdown thread, which ends early once onDestroy clears alive. A
 * code the server accepts opens RegistStep3Activity, passing the phone and the returned token in
 * the JSON "option" extra. The phone field can be prefilled from this screen's own "option" extra.
 */
package com.bellelor.android.superkfc.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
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

	CaptchaDialog captchaDialog;

	int step;

	/**
	 * Cleared in onDestroy. The countdown loop checks it every second, so its thread stops within
	 * about a second after the screen is destroyed.
	 */
	boolean alive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_activity_step1);
		
		self = this;

		uiService = (UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");

		step = 1;
		alive = true;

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
			if (objJson != null && !"".equals(objJson)) {
				JSONObject objOption = new JSONObject(objJson);
				// An absent "phone" key gives null, and that null is what goes into the phone
				// field.
				this.phone = objOption.optString("phone", null);
				phoneInput.setText(this.phone);
			}

			// Runs whether or not an option string was passed, but not when getExtras returns
			// null, because that throws first and the catch only prints it.
			AuthApi.getInstance().prepare();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void requestVerifyCode() {
		self.runOnUiThread(new RegistStep1SendCodeUiTask(this));
		// The phone is trimmed before sending, and the third argument is always null here. The
		// reply reaches sendCodeHandler through RegistStep1SendCodeCallback.
		AuthApi.getInstance().sendVerifyCode(self, phoneInput.getText().toString().trim(), null, new RegistStep1SendCodeCallback(this));
		
	}
	
	/**
	 * Keeps at most one captcha dialog open: an earlier one is dismissed before the new one
	 * replaces it in the field.
	 */
	final void showCaptchaDialog(Bitmap codeBitmap, String formId) {
		if (captchaDialog != null) {
			captchaDialog.dismiss();
		}
		captchaDialog = CaptchaDialog.show(self, true, codeBitmap, formId);
	}
	
	public void submitRegistration() {
		self.runOnUiThread(new RegistStep1VerifyUiTask(this));
		// Phone and code are both trimmed. The reply reaches verifyHandler through
		// RegistStep1VerifyCallback, and only a zero error code moves on to step 3.
		AuthApi.getInstance().checkVerifyCode(self, phoneInput.getText().toString().trim(), verifyCodeInput.getText().toString().trim(), new RegistStep1VerifyCallback(this));
		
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
			// Here the phone is taken from the input as typed, without the trim applied when it
			// was sent.
			objOption.put("phone", phoneInput.getText().toString());
			objOption.put("token", token);
			objJson = objOption.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return objJson;
	}

	public void startCountdown() {
		// nextButton is disabled here and re-enabled only when the countdown task finishes.
		RegistStep1Activity.this.nextButton.setEnabled(false);
		new Thread(new RegistStep1CountdownTask(this)).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		alive = false;
	}

	Handler sendCodeHandler = new RegistStep1SendCodeHandler(this);
	Handler verifyHandler = new RegistStep1VerifyHandler(this);
	Handler registHandler = new RegistStep1RegistHandler(this);

	/** The verify button is enabled once the trimmed code has 6 characters. */
	static class RegistStep1CodeTextWatcher implements TextWatcher {
		final RegistStep1Activity act;

		RegistStep1CodeTextWatcher(RegistStep1Activity act) {
			this.act = act;
		}

		public void afterTextChanged(Editable s) {
			// The trimmed length counts, so surrounding spaces don't help: "12345 " trims to 5
			// characters and leaves the button disabled.
			act.verifyButton.setEnabled(act.verifyCodeInput.getText().toString().trim().length() > 5);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/** Send the code. */
	static class RegistStep1NextClickListener implements OnClickListener {
		final RegistStep1Activity act;

		RegistStep1NextClickListener(RegistStep1Activity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.requestVerifyCode();
		}
	}

	/** Send the code again. */
	static class RegistStep1SecondClickListener implements OnClickListener {
		final RegistStep1Activity act;

		RegistStep1SecondClickListener(RegistStep1Activity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.requestVerifyCode();
		}
	}

	static class RegistStep1VerifyClickListener implements OnClickListener {
		final RegistStep1Activity act;

		RegistStep1VerifyClickListener(RegistStep1Activity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.submitRegistration();
		}
	}

	static class RegistStep1BackClickListener implements OnClickListener {
		final RegistStep1Activity act;

		RegistStep1BackClickListener(RegistStep1Activity act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.finish();
		}
	}

	static class RegistStep1SendCodeUiTask implements Runnable {
		RegistStep1SendCodeUiTask(RegistStep1Activity act) {
		}

		public void run() {
		}
	}

	static class RegistStep1VerifyUiTask implements Runnable {
		RegistStep1VerifyUiTask(RegistStep1Activity act) {
		}

		public void run() {
		}
	}

	/** Hands the result of the code request to sendCodeHandler. */
	static class RegistStep1SendCodeCallback implements ActionListener {
		final RegistStep1Activity act;

		RegistStep1SendCodeCallback(RegistStep1Activity act) {
			this.act = act;
		}

		public void action(String method, Object result) {
			// what is 0 and obj is the raw result, which the handler casts to TaskResult.
			act.sendCodeHandler.obtainMessage(0, result).sendToTarget();
		}

		public void action(Object sender, Object result) {
		}

		public void action(String actionName, Object retObj, Object param1, Object param2, Object param3) {
		}
	}

	/** Hands the result of the code check to verifyHandler. */
	static class RegistStep1VerifyCallback implements ActionListener {
		final RegistStep1Activity act;

		RegistStep1VerifyCallback(RegistStep1Activity act) {
			this.act = act;
		}

		public void action(String method, Object result) {
			act.verifyHandler.obtainMessage(0, result).sendToTarget();
		}

		public void action(Object sender, Object result) {
		}

		public void action(String actionName, Object retObj, Object param1, Object param2, Object param3) {
		}
	}

	/** A captcha the server asks for opens its dialog; a sent code starts the countdown; else the error. */
	static class RegistStep1SendCodeHandler extends Handler {
		final RegistStep1Activity act;

		RegistStep1SendCodeHandler(RegistStep1Activity act) {
			this.act = act;
		}

		public void handleMessage(Message msg) {
			Bundle data = ((TaskResult) msg.obj).getData();
			// Bundle.getInt returns 0 for a missing key, so a reply without "errorCode" counts as
			// success in the branch below.
			int errorCode = data.getInt("errorCode");
			String errorMessage = data.getString("errorMessage");
			Bitmap imageBitmap = (Bitmap) data.get("captchaImage");
			String nextStep = data.getString("nextStep");
			// The captcha check comes first, so a reply carrying an image opens the dialog even
			// when its errorCode is 0.
			if (imageBitmap != null) {
				act.showCaptchaDialog(imageBitmap, data.getString("formId"));
			} else if (errorCode == 0 && (nextStep == null || "verify1".equals(nextStep))) {
				act.uiService.alert("短信验证码已发送，请注意接收");
				act.startCountdown();
				act.verifyCodeInput.requestFocus();
			} else if (errorMessage != null && !"".equals(errorMessage) && !"null".equals(errorMessage)) {
				act.uiService.alert(errorMessage);
			} else {
				act.uiService.alert("未知错误(" + errorCode + ")");
			}
		}
	}

	/** A right code opens step 3 with the token of the registration. */
	static class RegistStep1VerifyHandler extends Handler {
		final RegistStep1Activity act;

		RegistStep1VerifyHandler(RegistStep1Activity act) {
			this.act = act;
		}

		public void handleMessage(Message msg) {
			TaskResult result = (TaskResult) msg.obj;
			String errorMessage = result.getData().getString("errorMessage");
			// Unlike the send handler, the error code here comes from TaskResult.getErrorCode
			// rather than from the data bundle.
			if (result.getErrorCode() == 0) {
				act.openRegistStep3(result.getData().getString("token"));
			} else if (errorMessage != null && !"".equals(errorMessage) && !"null".equals(errorMessage)) {
				act.uiService.alert(errorMessage);
			} else {
				act.uiService.alert("未知错误(" + result.getErrorCode() + ")");
			}
		}
	}

	static class RegistStep1RegistHandler extends Handler {
		RegistStep1RegistHandler(RegistStep1Activity act) {
		}
	}

	/** 60 seconds on the resend button, then the send button again. */
	static class RegistStep1CountdownTask implements Runnable {
		final RegistStep1Activity act;

		RegistStep1CountdownTask(RegistStep1Activity act) {
			this.act = act;
		}

		public void run() {
			// Counts from 60 down to 1 and writes the number into secondButton's text on the UI
			// thread. remaining is a final copy because the posted Runnable runs after seconds has
			// already changed.
			for (int seconds = 60; seconds > 0 && act.alive; seconds--) {
				final int remaining = seconds;
				act.runOnUiThread(new Runnable() {
					public void run() {
						act.secondButton.setText("重新发送(" + remaining + ")");
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			// View.getHandler is null while the container is not attached to a window. In that
			// case the post is skipped and nextButton stays disabled.
			Handler handler = act.container.getHandler();
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						act.step = 1;
						act.nextButton.setEnabled(true);
					}
				});
			}
		}
	}
}
