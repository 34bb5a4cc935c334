/*
 * Finishes a password reset: phone and token come from the "option" JSON. The token is sent to
 * AuthApi.checkResetToken right away, and resetHandler alerts only when that check fails. The next
 * button sends the phone and both password fields to resetPassword. On success, submitHandler
 * broadcasts ACTION_USER_RESETPWD and closes the login and registration screens; otherwise it
 * alerts the error.
 */
package com.bellelor.android.superkfc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.UiService;
import com.smart.sdk.android.ui.BaseActivity;

import org.json.JSONObject;

import manager.AuthApi;

public class LoginRestpsd2Activity extends BaseActivity {
	public static LoginVerify1Activity loginVerify1Activity;
	LoginRestpsd2Activity activity;
	
	EditText phoneInput;
	EditText newPasswordInput;
	EditText confirmPasswordInput;
	String verifyCode;
	UiService uiService;
	String token;
	/**
	 * The only source of the phone sent with the new password; phoneInput is shown but never read
	 * back.
	 */
	String phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_activity_resetpsd2);
		activity = this;
		uiService = (UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
        alive = true;
		initViews();
		// loadIntentData fills phoneInput, which initViews has to assign first.
		loadIntentData();
	}


	private void initViews()	{
		View nextbt = findViewById(R.id.login_verify2_bt1);
		nextbt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// No comparison of the two fields happens here; both go to resetPassword as typed,
				// minus surrounding spaces.
				submitNewPassword(phone, newPasswordInput.getText().toString().trim(), confirmPasswordInput.getText().toString().trim());
			}
		});

		View backbt = findViewById(R.id.common_iv_back);
		backbt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0)	{
				activity.finish();
			}
		});

		phoneInput = (EditText)findViewById(R.id.login_verify_hpone_et1);
		newPasswordInput = (EditText)findViewById(R.id.login_restpsd_et2);
		confirmPasswordInput = (EditText)findViewById(R.id.login_restpsd_et3);
	}

	private void loadIntentData(){
		Bundle extras = getIntent().getExtras();
		String option = extras.getString("option");
		// A null or empty option skips everything. getString throws when either "phone" or "token"
		// is absent, and the catch then leaves phoneInput unset and skips the token check.
		if (option != null) {
			try {
				if (!"".equals(option)) {
					JSONObject jsonObj = new JSONObject(option);
					phone = jsonObj.getString("phone");
					token = jsonObj.getString("token");
					phoneInput.setText(phone);
					verifyResetCode(token);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void submitNewPassword(String phone, String password, String cfmPassword) {
        activity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	        
		// The result reaches submitHandler as a Message on the main thread.
		AuthApi.getInstance().resetPassword(activity,
				phone,
				password,
				cfmPassword,
				new ActionListener() {
					
					public void action(String method, Object result) {
						Message msg = submitHandler.obtainMessage();
						msg.obj = result;
						msg.sendToTarget();
					}
					
					public void action(Object sender, Object result) {}
					
					public void action(String actionName, Object retObj, Object param1, Object param2, Object param3) {}
				});
    }

	// 重置密码结果
	Handler submitHandler = new Handler(){
		public void handleMessage(Message msg) {
			// The outcome is read from getErrorCode() on the result; the bundle only supplies the
			// message text.
			int errorCode = ((TaskResult)msg.obj).getErrorCode();
			Bundle data = ((TaskResult)msg.obj).getData();
			String errorMessage = data.getString("errorMessage");
			
	        
			// The broadcast goes out before closeFlow finishes the login and registration screens,
			// this one included, and the alert comes last.
			if(errorCode == 0){
				sendBroadcast(new Intent("ACTION_USER_RESETPWD"));
				LoginVerify1Activity.closeFlow();
				uiService.alert("重置成功");
				 
                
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

    public void verifyResetCode(String token) {
        currentActivity.runOnUiThread(new Runnable() {
			
			
			public void run() {
			}
		});
        
		// The token check answers on resetHandler the same way the password reset answers on
		// submitHandler.
		AuthApi.getInstance().checkResetToken(currentActivity,
				token,
				new ActionListener() {
					
					public void action(String method, Object result) {
						Message msg = resetHandler.obtainMessage();
						msg.obj = result;
						msg.sendToTarget();
					}
					
					public void action(Object sender, Object result) {}
					
					public void action(String actionName, Object retObj, Object param1, Object param2, Object param3) {}
				});
    }

    Handler resetHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 0 does nothing, so a valid token leaves the screen as it is; -102 shows a fixed
			// text; other codes show the server message or an unknown-error text with the code.
			int errorCode = ((TaskResult)msg.obj).getErrorCode();
			Bundle data = ((TaskResult)msg.obj).getData();
			String errorMessage = data.getString("errorMessage");
			
			if(errorCode == 0) {
			}else if(errorCode == -102) {
				 uiService.alert("该手机号已经注册");
			} else {
				if(errorMessage!=null&&!"".equals(errorMessage)&&!"null".equals(errorMessage)){
			        ((UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE")).alert(errorMessage);
				} else {
					uiService.alert("未知错误(" + errorCode+")");
				}
				return;
			}
		}
	};

	private boolean alive = false;
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	alive = false;
    }

}
