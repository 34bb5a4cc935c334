/*
 * phone and token come from the "option" JSON, and the submit button sends them with the trimmed
 * text of confirmInput to AuthApi.login. loginHandler turns the result into a broadcast plus
 * closeFlow on success, or an alert otherwise. Two links carry the typed phone onward, to the
 * password reset start or to SMS login. requestSmsCode and sendHandler handle a code request the
 * way the SMS screen does, but the countdown drives submitButton. A "verify" nextStep opens
 * another instance of this screen with the current phone.
 */
package com.bellelor.android.superkfc.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class LoginVerify2Activity extends BaseActivity {
	
	LoginVerify2Activity activity;
	EditText phoneInput;
	Button submitButton;
	/**
	 * Used only by the countdown thread to get a main-thread Handler through getHandler().
	 */
	LinearLayout bottomLayout;
	CaptchaDialog captchaDialog;
	boolean alive = false;

	EditText codeInput;
	EditText confirmInput;
	int step;
	UiService uiService;
	String phone;
	/**
	 * Passed unchanged to login; stays null when the option lacks it, because optString with a
	 * null fallback is used.
	 */
	String token;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_activity_verify2);
		activity = this;
		uiService = ((UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE"));
		step = 1;
		alive = true;
		initViews();
		// loadIntentData fills phoneInput, which initViews assigns, so the order matters.
		loadIntentData();
	}
	
	

	private void initViews() {
		View nextbt = findViewById(R.id.login_verify2_bt1);
		nextbt.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				goToRestpsd1();
			}
			
		});
		
		submitButton = (Button)findViewById(R.id.login_verify2_bt2);
		submitButton.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				verifyAndLogin();
			}
		});
		
		View bysmsbt = findViewById(R.id.home_login_tv4);
		bysmsbt.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				goToBysms();
			}
		});

		View backbt = findViewById(R.id.common_iv_back);
		backbt.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				activity.finish();
			}
		});
		phoneInput = (EditText)findViewById(R.id.login_verify_hpone_et1);
		codeInput = (EditText)findViewById(R.id.regist_step2_et2);
		confirmInput = (EditText)findViewById(R.id.regist_step2_et4);
		bottomLayout = (LinearLayout) findViewById(R.id.login_verify_rl4);
	}
	
	/**
	 * Passes the phone typed in phoneInput, so edits made on this screen go forward.
	 */
	public void goToRestpsd1() {
		Intent intent = new Intent(activity, LoginRestpsd1Activity.class);
		intent.putExtra("option", buildOptionJson());
		startActivity(intent);
	}
    public void goToBysms() {
    	Intent intent = new Intent(activity, LoginBysms1Activity.class);
 		intent.putExtra("option", buildOptionJson());
 		startActivity(intent);
	}
    public String buildOptionJson() {
		String optionText = null;
		try {
			JSONObject jsonObj = new JSONObject();
			// Only the phone is written, so screens opened from here get no token.
			jsonObj.put("phone", phoneInput.getText().toString());
			optionText = jsonObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return optionText;
	}
    
    
    
    /**
     * Keeps one dialog at a time: an earlier dialog is dismissed before the new one is stored in
     * captchaDialog.
     */
    final void showCaptchaDialog(Bitmap retBitmap, final String formId) {
		if (captchaDialog != null) {
			captchaDialog.dismiss();
		}
		
		captchaDialog = CaptchaDialog.show(activity,true, retBitmap, formId);
		
	}

	
	private void loadIntentData() {
		try {
			Bundle extras = getIntent().getExtras();
			String option = extras.getString("option");		
			if (option != null && !"".equals(option)) {
				JSONObject jsonObj = new JSONObject(option);
				phone = jsonObj.optString("phone", null);
				token = jsonObj.optString("token", null);
				phoneInput.setText(phone);
			}
			// Runs only when the lines above did not throw.
			AuthApi.getInstance().prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 发送短信验证码
	public void requestSmsCode() {
		activity.runOnUiThread(new Runnable(){
			public void run() {
			}
		});
		// Sends the untrimmed phone with null as the third argument; the result reaches
		// sendHandler as a Message on the main thread.
		AuthApi.getInstance().sendVerifyCode(activity,
				phoneInput.getText().toString(),
		        null,
				new ActionListener(){
					public void action(String method, Object result) {
						Message msg = sendHandler.obtainMessage();
						msg.obj = result;
						msg.sendToTarget();
					}
					public void action(Object sender, Object result) {}
					public void action(String actionName, Object retObj,
							Object param1, Object param2, Object param3) {}
		});

	}
	
	// 获取短信验证码回调
	Handler sendHandler = new Handler(){
		// A captchaImage opens the dialog whatever the error code. Code 0 or -102 without an image
		// branches on nextStep. Any other code alerts errorMessage, or an unknown-error text with
		// the code when the message is null, empty or the text "null".
		public void handleMessage(Message msg) {
			final Bundle data = ((TaskResult)msg.obj).getData();
			int errorCode = data.getInt("errorCode");
			String errorMessage = data.getString("errorMessage");
			Bitmap imageBitmap = (Bitmap)data.get("captchaImage");
			final String formId = data.getString("formId");
			final String nextStep = data.getString("nextStep");
			
			if(errorCode == 0 || (errorCode == -102) || imageBitmap != null ){
				if(imageBitmap != null){
					showCaptchaDialog(imageBitmap, formId);
				}  else {
					runOnUiThread(new Runnable(){
						public void run() {
							if(nextStep == null || "verify1".equals(nextStep)){
								uiService.alert("短信验证码已发送，请注意接收");
	                            startCountdown(); // 开等待框
								codeInput.requestFocus();
								// Clears any earlier code so the next entry starts empty.
								codeInput.setText("");
							} else if("verify".equals(nextStep)){
								Intent intent = new Intent(activity, LoginVerify2Activity.class);
								intent.putExtra("option", buildOptionJson());
								startActivity(intent);
							} else {
								uiService.alert("服务器没有返回错误提示");
							}
					}});
					return;
				}
			} else {
				if(errorMessage!=null&&!"".equals(errorMessage)&&!"null".equals(errorMessage)){
					((UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE")).alert(errorMessage);
			    }else{
				uiService.alert("未知错误("+errorCode+")");
			    }
				return;
			}
		}		
	};
	
	// 开始提交登录请求
	 public void verifyAndLogin() {
	        activity.runOnUiThread(new Runnable(){
			public void run() {
			}});
			// Uses the phone field from the option JSON, not phoneInput, so an edited number is
			// not sent.
			AuthApi.getInstance().login(activity,
					phone,
					token,
					confirmInput.getText().toString().trim(),
					null,
					new ActionListener(){
				public void action(String method, Object result) {
					Message msg = loginHandler.obtainMessage();
					msg.obj = result;
					msg.sendToTarget();
				}
				  
				public void action(Object sender, Object result) {	}
				public void action(String actionName, Object retObj,
						Object param1, Object param2, Object param3) {}
			    });
	    }

	// 登录结果   由短信进入登录界面，验证码登录的处理
	Handler loginHandler = new Handler(){
		public void handleMessage(Message msg) {
			// The error code comes from getErrorCode() on the result. -102 gets a fixed text, and other codes
			// fall back to the server message.
			int errorCode = ((TaskResult)msg.obj).getErrorCode();
			Bundle data = ((TaskResult)msg.obj).getData();
			String errorMessage = data.getString("errorMessage");
			
			// The broadcast goes out before closeFlow finishes the login and registration screens,
			// this one included, and the alert comes last.
			if(errorCode == 0){
				sendBroadcast(new Intent("ACTION_USER_LOGIN"));
				LoginVerify1Activity.closeFlow();
				uiService.alert("登录成功");
			}else if(errorCode == -102){
				uiService.alert("该手机号尚未注册。");
			} else {
				if(errorMessage!=null && !"".equals(errorMessage) && !"null".equals(errorMessage)){
					((UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE")).alert(errorMessage);
				}else{
					((UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE")).alert("未知错误("+errorCode+")");
				}
			}
		}
	};
	
	
	// 短信验证码等待
	Handler countdownHandler = new Handler(){
			// Shows the seconds on submitButton, the same button that starts the login.
			public void handleMessage(Message msg) {
				submitButton.setText("重新发送("+ msg.getData().getInt("seconds") +")");
		}
	};
	
	
// 短信验证码等待框
public void startCountdown() {
	// Disabling submitButton also blocks login until the countdown ends.
	submitButton.setEnabled(false);
	new Thread(new Runnable(){
		public void run() {
			int totalSeconds = 60;
			int remainingSeconds = totalSeconds;
			// Counts from 60 down to 1, one tick per second, and stops early once alive is
			// false.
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
			// Re-enabling and relabelling is posted through the layout's Handler; when
			// getHandler() is null, nothing is posted and submitButton stays disabled.
			Handler viewHandler = bottomLayout.getHandler();
			final Runnable runnable = new Runnable(){
				public void run() {
					step = 1;
					submitButton.setEnabled(true);
					submitButton.setText("重新获取密码");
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
