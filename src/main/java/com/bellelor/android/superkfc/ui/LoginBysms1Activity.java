/*
 * Sends Messages to sendHandler and resultHandler, wrapping the results that AuthApi hands back
 * through ActionListener callbacks. sendHandler either opens a captcha dialog, starts a 60-second
 * countdown, or alerts an error. resultHandler broadcasts ACTION_USER_LOGIN and closes the login
 * and registration screens on success, or alerts the failure. startCountdown runs a worker thread
 * that posts the seconds left to countdownHandler and re-enables nextButton through the layout's
 * Handler when it ends. The alive flag, set in onCreate and cleared in onDestroy, ends that loop
 * early.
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

/**
 * Login by SMS code. The phone number comes from the "option" extra into phoneInput. The code is
 * requested for the number in phoneInput and submitted with it.
 */
public class LoginBysms1Activity extends BaseActivity{

	/**
	 * Holds this instance so the anonymous listeners and runnables can pass it to AuthApi as the
	 * Context and call finish() on it.
	 */
	LoginBysms1Activity activity;
	EditText phoneInput;
	Button nextButton; // 发送短信
	
	Button resendButton; // 重新获取短信验证码
	Button submitButton; // 提交短信验证码
	UiService uiService; // 弹框
	CaptchaDialog captchaDialog;
	EditText codeInput; // 验证码输入框
	EditText verifyInput; // 短信验证码输入框
	int step;
	/**
	 * Read by the countdown thread before every tick; true from onCreate until onDestroy, so a
	 * closed screen stops its countdown within about a second.
	 */
	boolean alive = false;
	 /**
	  * Stays null when the extra, the JSON or its "phone" key is missing; requests read phoneInput
	  * rather than this field.
	  */
	 String phone;
			 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_activity_bysms1);
		activity = this;
		// Looked up once by the "UI_SERVICE" key; the alerts that don't repeat the lookup go
		// through this reference.
		uiService = (UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
		step = 1;
		alive = true;
		// initViews must run first, because loadIntentData writes into phoneInput, which initViews
		// assigns.
		initViews();
		
		loadIntentData();
	}

	private void initViews() {
		verifyInput = (EditText)findViewById(R.id.regist_step1_et2);
		verifyInput.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {
				// More than five characters after trimming enables submit: "12345" keeps it off,
				// "123456" turns it on. submitButton is assigned later in initViews, before any
				// typing can fire this.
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
		nextButton = (Button)findViewById(R.id.regist_step1_bt1); // 发送短信按钮
		nextButton.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				 requestSmsCode();
			}
			
		});
		// The resend button makes the same request as nextButton; only nextButton is disabled
		// during a countdown, while this button shows the seconds left.
		resendButton = (Button)findViewById(R.id.regist_step1_bt2);
		resendButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				requestSmsCode();
			}
		});
		
		submitButton = (Button)findViewById(R.id.login_verify2_bt2); // 提交短信验证码按钮
		submitButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The phone sent here is the current text of phoneInput, the number the code went to.
				submitLogin(phoneInput.getText().toString().trim(), verifyInput.getText().toString().trim());
			}
		});
		
		View backbt = findViewById(R.id.common_iv_back);
		backbt.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				activity.finish();
			}
		});
		phoneInput = (EditText)findViewById(R.id.regist_step1_et1);  // 手机号       
		codeInput = (EditText)findViewById(R.id.regist_step2_et4);  // 验证码输入框
													
		// Used only by the countdown thread to reach a main-thread Handler through getHandler(),
		// which is null while the view is not attached.
		bottomLayout = (LinearLayout) findViewById(R.id.login_verify_rl4);
		
	}
	
	
	
	LinearLayout bottomLayout;
	private void loadIntentData() {
		try {
		
			Bundle extras = getIntent().getExtras();
			// A missing extras bundle or malformed JSON land in the catch below and leave phone null;
			// a missing "phone" key leaves it null too.
			String option = extras.getString("option");		
			if (option != null && !"".equals(option)) {
				JSONObject jsonObj = new JSONObject(option);
				phone = jsonObj.optString("phone", null);
				phoneInput.setText(phone);
			}
			 // Runs only if the lines above did not throw.
			 AuthApi.getInstance().prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	// 获取短信验证码
	public void requestSmsCode() {
		activity.runOnUiThread(new Runnable(){
			public void run() {
			}
		});
		// Passes the trimmed phone and null as the third argument; only the (String, Object)
		// callback forwards the result, as a Message to sendHandler, which handles it on the main
		// thread where the activity and so this Handler were created.
		AuthApi.getInstance().sendVerifyCode(activity,
				phoneInput.getText().toString().trim(),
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
	
	// 获取短信回调结果
	Handler sendHandler = new Handler(){
		// A captchaImage opens the captcha dialog whatever the error code. Code 0 or -102 without
		// an image shows the sent alert and starts the countdown when nextStep is null or
		// "verify1", and a generic alert otherwise. Any other code alerts errorMessage, or an
		// unknown-error text with the code when the message is null, empty or the text "null".
		public void handleMessage(Message msg) {
			final Bundle data = ((TaskResult)msg.obj).getData();
			// Bundle.getInt returns 0 for a missing key, so a result without "errorCode" counts as
			// success.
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
								verifyInput.requestFocus();
								// Clearing the field makes the TextWatcher disable submitButton
								// again until a new code is typed.
								verifyInput.setText("");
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
	
	/**
	 * Only the newest dialog is kept in captchaDialog. An existing one is dismissed
	 * before it is replaced.
	 */
	private void showCaptchaDialog(Bitmap retBitmap, final String formId) {
		if (captchaDialog != null) {
			captchaDialog.dismiss();
		}
		captchaDialog = CaptchaDialog.show(activity,true, retBitmap, formId);
		
	}
	
	
	
	// 开始提交登录请求   点击提交短信验证码按钮时触发
	 public void submitLogin(String phone, String smsCode) {
	        activity.runOnUiThread(new Runnable(){
			public void run() {
			}});
			// The result goes to resultHandler the same way requestSmsCode's result goes to
			// sendHandler.
			AuthApi.getInstance().loginBySms(activity,
					phone,
					smsCode,
					new ActionListener(){
				public void action(String method, Object result) {
					Message msg = resultHandler.obtainMessage();
					msg.obj = result;
					msg.sendToTarget();
				}
				  
				public void action(Object sender, Object result) {	}
				public void action(String actionName, Object retObj,
						Object param1, Object param2, Object param3) {}
			    });
	    }

	// 请求登录结果
	Handler resultHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Unlike sendHandler, the error code here comes from getErrorCode() on the result, not from the
			// bundle. -405 and -102 get fixed texts.
			int errorCode = ((TaskResult)msg.obj).getErrorCode();
			Bundle data = ((TaskResult)msg.obj).getData();
			String errorMessage = data.getString("errorMessage");
			
			// The broadcast goes out before closeFlow finishes the login and registration screens,
			// this one included, and the alert comes last.
			if(errorCode == 0){
				sendBroadcast(new Intent("ACTION_USER_LOGIN"));
				LoginVerify1Activity.closeFlow();
				uiService.alert("登录成功");
			}else if(errorCode == -405){
				uiService.alert("频繁操作尝试登陆过多，请20分钟后尝试");
			}else if(errorCode == -102){
				uiService.alert("该手机号尚未注册");
			} else {
				if(errorMessage!=null&&!"".equals(errorMessage)&&!"null".equals(errorMessage)){
					((UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE")).alert(errorMessage);
				}else{
					((UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE")).alert("未知错误("+errorCode+")");
				}
			}
		}
	};
	
	// 短信验证码等待
		Handler countdownHandler = new Handler(){
				public void handleMessage(Message msg) {
				// Shows the seconds sent by the countdown thread; runs on the main thread, so the
				// worker thread never touches views itself.
				resendButton.setText("重新发送("+ msg.getData().getInt("seconds") +")");
			}
		};
	
	 // 短信验证码等待框
	public void startCountdown() {
    	
		// Disables nextButton at once; the worker then posts 60, 59, ... 1 to countdownHandler
		// about a second apart.
		nextButton.setEnabled(false);
		new Thread(new Runnable(){
			public void run() {
				int totalSeconds = 60;
				int remainingSeconds = totalSeconds;
				while(remainingSeconds>0  && alive){
					Message msg = countdownHandler.obtainMessage(0);
					Bundle bundle = new Bundle();
					bundle.putInt("seconds", remainingSeconds--);
					msg.setData(bundle);
					countdownHandler.sendMessage(msg);
					try{
						Thread.sleep(1000);
					} catch(Exception e){}
				}
				// nextButton is re-enabled and relabelled on the UI thread through the layout's
				// Handler; if the layout is detached, getHandler() is null, nothing is posted and
				// the button stays disabled.
				Handler viewHandler = bottomLayout.getHandler();
				final Runnable runnable = new Runnable(){
					public void run() {
						step = 1;
						nextButton.setEnabled(true);
						nextButton.setText("发送验证码");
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
   
		// Clearing alive ends a running countdown loop at its next check.
		alive = false;
	

}
}
