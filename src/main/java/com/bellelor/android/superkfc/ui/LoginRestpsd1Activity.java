/*
 * Starts a password reset by asking AuthApi for a code for the number in phoneInput, which is
 * filled from the "option" extra, and by checking the typed code with checkResetCode. Each AuthApi
 * result is wrapped in a Message and handled on sendHandler or verifyHandler. A result that
 * carries a token moves on to LoginRestpsd2Activity, passing phone and token as option JSON built
 * by buildOptionJson. sendHandler may also open a captcha dialog or start a 60-second countdown.
 * The countdown's worker thread posts the seconds to countdownHandler and stops early once
 * onDestroy clears alive.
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

import org.json.JSONObject;

import manager.AuthApi;

public class LoginRestpsd1Activity extends BaseActivity {
	
	LoginRestpsd1Activity activity;
	
	EditText phoneInput;
	Button nextButton;
	/**
	 * Stays null when the extra or JSON is missing; step 2 gets the phone from phoneInput, not
	 * from this field.
	 */
	String phone;
	Button resendButton;
	Button submitButton;
	UiService uiService;
	CaptchaDialog captchaDialog;
	
	EditText codeInput; // 验证码输入框
	EditText verifyInput; // 短信验证码输入框
	int step;
	boolean alive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_activity_resetpsd1);
		
		activity = this;
		uiService = (UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
		step = 1;
		alive = true;
		initViews();
		// loadIntentData writes into phoneInput, so initViews has to assign it first.
		loadIntentData();
	
		
	}

	private void initViews() {
		//管输入框
		phoneInput = (EditText)findViewById(R.id.regist_step1_et1); // 手机号                                                          
		codeInput = (EditText)findViewById(R.id.regist_step2_et4); // 验证码输入框
		bottomLayout = (LinearLayout) findViewById(R.id.login_verify_rl4);
		
		verifyInput = (EditText)findViewById(R.id.regist_step1_et2);
		//重置密码输入完成，按钮变成自主点击的
		verifyInput.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {
				// More than five trimmed characters enables submit: six digits turn it on, five or
				// an empty field turn it off.
				if(verifyInput.getText().toString().trim().length() > 5){
					submitButton.setEnabled(true);
				} else {
					submitButton.setEnabled(false);
				}
			}
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			
		});
		// 点击获取验证码按钮
		nextButton = (Button)findViewById(R.id.regist_step1_bt1); // 短信验证码
		nextButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
		         requestResetCode();
			}
		});
		// Makes the same request as nextButton; during a countdown this button shows the seconds
		// left while nextButton is disabled.
		resendButton = (Button)findViewById(R.id.regist_step1_bt2); // 重新获取短信验证码
		resendButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				requestResetCode();  
				
			}
		});
		//重置密码  点击提交短信验证码按钮
		submitButton = (Button)findViewById(R.id.login_verify2_bt2);
		submitButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
                // submitReset sends the phone in phoneInput together with the trimmed code.
                submitReset();
			}
		});
		//返回按钮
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
				// Unlike optString, getString throws JSONException when "phone" is absent; the
				// catch then leaves phone null, phoneInput empty, and skips prepare() as well.
				phone = jsonObj.getString("phone");
				phoneInput.setText(phone);
			}
			 AuthApi.getInstance().prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    //获取重置密码验证码或发送短信验证码  
	public void requestResetCode() {
		activity.runOnUiThread(new Runnable(){
			public void run() {
			}
		});
		
		// Sends the trimmed phone with null as the third argument; only the (String, Object)
		// callback passes the result on, as a Message to sendHandler on the main thread.
		AuthApi.getInstance().sendVerifyCode(activity,
				phoneInput.getText().toString().trim(),
				null,
				new ActionListener(){
					public void action(String method, Object result) {
						Message msg = sendHandler.obtainMessage();
						msg.obj = result;
						msg.sendToTarget();
					}
					
					public void action(Object sender, Object result) {
					}
					
					public void action(String actionName, Object retObj, Object param1,
							Object param2, Object param3) {}
		});
	}
	
    //获取验证码回调验证
	Handler sendHandler = new Handler(){
		// A captchaImage opens the captcha dialog whatever the error code. Without one, code 0 or
		// -102 counts as handled. Any other code alerts errorMessage, or an unknown-error text
		// with the code when the message is null, empty or the text "null".
		public void handleMessage(Message msg) {
			final Bundle data = ((TaskResult)msg.obj).getData();
			// A missing "errorCode" key reads as 0 and so counts as success.
			int errorCode = data.getInt("errorCode");
			String errorMessage = data.getString("errorMessage");
			
			Bitmap imageBitmap = (Bitmap)data.get("captchaImage");
			final String formId = data.getString("formId");
			final String nextStep = data.getString("nextStep");
			
			if(errorCode == 0 || errorCode == -102 || imageBitmap != null){
				if(imageBitmap != null){
					 showCaptchaDialog(imageBitmap, formId);
				} else {
					runOnUiThread(new Runnable(){
						public void run() {
							// nextStep "reset" moves on with the token of the same result bundle; a
							// code sent ("verify1" or none) starts the countdown.
							if("reset".equals(nextStep)){
								 uiService.alert("验证码已发送3");  // 验证码已发送，请注意接收
								goToResetStep2(data.getString("token"));
							} else if(nextStep == null || "verify1".equals(nextStep)){
								uiService.alert("短信验证码已发送，请注意接收");
								startCountdown();
								// Focus moves to the code field; unlike the SMS login screen, the
								// field is not cleared here.
								verifyInput.requestFocus();
							} else {
								 uiService.alert("服务器没有返回错误提示");
							}
						}});
					}
				}  // 否则处理错误情况
				else {
					if(errorMessage!=null&&!"".equals(errorMessage)&&!"null".equals(errorMessage)){
						((UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE")).alert(errorMessage);
					} else{
						 uiService.alert("未知错误(" + errorCode+")");
					}
				return;
			}
		}
	};
	
	/**
	 * Keeps one dialog at a time: an earlier dialog is dismissed before the new one is stored in
	 * captchaDialog.
	 */
	final void showCaptchaDialog(Bitmap retBitmap, final String formId) {
		if (captchaDialog != null) {
			captchaDialog.dismiss();
		}
		
		captchaDialog = CaptchaDialog.show(activity, true, retBitmap, formId);
		
	}
	
	
    //点击下一步按钮
	public void submitReset() {
		activity.runOnUiThread(new Runnable(){
			public void run() {
				
			}
		});
		// Sends the trimmed phone and trimmed code; the result reaches verifyHandler as a Message
		// on the main thread.
		AuthApi.getInstance().checkResetCode(activity,
				phoneInput.getText().toString().trim(),
				verifyInput.getText().toString().trim(),
				new ActionListener(){
					public void action(String method, Object result) {
						Message msg = verifyHandler.obtainMessage();
						msg.obj = result;
						msg.sendToTarget();
					}
					public void action(Object sender, Object result) {}
					public void action(String actionName, Object retObj,
							Object param1, Object param2, Object param3) {}
		});
	}
	
	// 验证码回调代码
	Handler verifyHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Success is read from getErrorCode() on the result, while the token comes from its
			// bundle.
			int errorCode = ((TaskResult)msg.obj).getErrorCode();
			String errorMessage = ((TaskResult)msg.obj).getData().getString("errorMessage");
			
			if(errorCode == 0){
				// A null token is still passed on; JSONObject.put with a null value removes the
				// name, so the option JSON then has no "token" key.
				String token = ((TaskResult)msg.obj).getData().getString("token");
			    
			    goToResetStep2(token);
			}else {
				if(errorMessage!=null&&!"".equals(errorMessage)&&!"null".equals(errorMessage)){
					((UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE")).alert(errorMessage);
				    }else{
					uiService.alert("未知错误("+errorCode+")");
			}
				return;
		    }
		}		
	};
	
	/**
	 * Starts step 2 without finishing this screen, so Back returns here; the extra is null if
	 * building the JSON failed.
	 */
	public void goToResetStep2(String token) {
		Intent intent = new Intent(activity, LoginRestpsd2Activity.class);
		intent.putExtra("option", buildOptionJson(token));
		startActivity(intent);
	}
	
	/**
	 * Phone is read untrimmed from phoneInput, so an edited number is what step 2 gets: "123" and
	 * token "abc" give {"phone":"123","token":"abc"}.
	 */
	public String buildOptionJson(String token) {
		String optionText = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("phone", phoneInput.getText().toString());
		    jsonObj.put("token", token);  // 验证码token
			optionText = jsonObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return optionText;
	}
	
	
	 LinearLayout bottomLayout;
	// 短信验证码等待框
		Handler countdownHandler = new Handler(){
			// Runs on the main thread and shows the seconds sent by the countdown thread on
			// resendButton.
			public void handleMessage(Message msg) {
				resendButton.setText("重新发送("+ msg.getData().getInt("seconds") +")");
			}
		};
		
		public void startCountdown() {
			// nextButton stays disabled until the worker's final runnable re-enables it, about 60
			// seconds later or sooner if alive is cleared.
			nextButton.setEnabled(false);
	    	
			new Thread(new Runnable(){
		
				public void run() {
					int totalSeconds = 60;
					int remainingSeconds = totalSeconds;
					// This sends 60 ticks, from 60 down to 1, roughly one second apart, and stops
					// early once alive is false.
					while(remainingSeconds>0 && alive){
						Message msg = countdownHandler.obtainMessage(0);
						Bundle bundle = new Bundle();
						bundle.putInt("seconds", remainingSeconds--);
						msg.setData(bundle);
						countdownHandler.sendMessage(msg);
						try{
							Thread.sleep(1000);
						} catch(Exception e){}
					}
					// The final reset is posted through the layout's Handler; when getHandler() is
					// null nothing is posted and nextButton stays disabled.
					Handler viewHandler = bottomLayout.getHandler();
					final Runnable runnable = new Runnable(){
						public void run() {
							step = 1;
							nextButton.setEnabled(true);
							nextButton.setText("获取验证码");
						}
					};
					if(viewHandler!=null)
						viewHandler.postDelayed(runnable, 1);
				}
			}).start();
			

		}
			
		@Override
		protected void onDestroy() {
			super.onDestroy();
			
	        // Ends a running countdown loop at its next check.
	        alive = false;
		}

	
}
