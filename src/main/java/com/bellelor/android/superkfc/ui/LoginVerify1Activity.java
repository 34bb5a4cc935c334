/*
 * The user types a phone number here, nextbt alerts and calls AuthApi.sendLoginCode, and the
 * handler routes on the result. Code 0 with nextStep "reset" opens LoginVerify2Activity, -102
 * opens LoginUnrest1Activity, and both pass the phone and the returned token as option JSON. Other
 * codes are alerted. closeFlow is static, and the later screens call it after a successful login
 * or reset to finish the login and registration screens on top of the activity stack.
 */
package com.bellelor.android.superkfc.ui;

import android.app.Activity;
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

import activitystack.ActivityStack;
import manager.AuthApi;

public class LoginVerify1Activity extends BaseActivity{
	
	LoginVerify1Activity activity;
	EditText phoneInput;
	UiService uiService;
	/**
	 * Overwritten by every send result, failed ones included, before buildOptionJson reads it.
	 */
	String token;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.login_activity_verify1);
        
        activity = this;
       
    	uiService = (UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");		
        initViews();
    }
    
    private void initViews() {
		View nextbt = findViewById(R.id.login_verify_bt1);
		nextbt.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				// The alert shows before the request is sent, whatever the server later answers.
				uiService.alert("已发送验证码到"+ phoneInput.getText().toString());
				requestSmsCode();
				
			}
			
		});
		
		phoneInput = (EditText)findViewById(R.id.login_verify_hpone_et1);
		
		View closebt = findViewById(R.id.common_iv_back);
		closebt.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				activity.finish();
			}
		});

	}
   
   
    // 获取短信验证码
 	public void requestSmsCode() {
 		activity.runOnUiThread(new Runnable(){
 			public void run() {
 			}
 		});
 		
 		// Sends the untrimmed text; the result reaches handler as a Message on the main thread.
 		AuthApi.getInstance().sendLoginCode(activity,
 				phoneInput.getText().toString(),
                 new ActionListener() {

                     public void action(String method, Object result) {
                         Message msg = handler.obtainMessage();
                         msg.obj = result;
                         msg.sendToTarget();
                     }

                     public void action(Object sender, Object result) {
                     }

                     public void action(String actionName, Object retObj, Object param1, Object param2, Object param3) {}
                 });

 	}
 	
    
    // 短信验证码接口返回结果
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = ((TaskResult)msg.obj).getData();
            // The error code here comes from the result bundle, not from getErrorCode() on the result.
            int errorCode = data.getInt("errorCode");
            final String errorMessage = data.getString("errorMessage");
            final String nextStep = data.getString("nextStep");
            // Stored before branching, so both navigation targets receive this result's token.
            token = data.getString("token");
            if (errorCode == 0) {
                // The handler already runs on the main thread, so runOnUiThread runs this at once.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if ("reset".equals(nextStep)) {
                            goToVerify2();
                        } else {
                            uiService.alert("服务器没有返回错误提示");
                        }
                    }
                });
            } else if (errorCode == -102) {
                // -102 goes straight to LoginUnrest1Activity without an alert.
                goToUnrest1();
            } else {
                if (errorMessage != null && !"".equals(errorMessage) && !"null".equals(errorMessage)) {
                    ((UiService) SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE")).alert(errorMessage);
                } else {
                    uiService.alert("未知错误(" + errorCode + ")");
                }
                return;
            }
        }
    };


	/**
	 * Phone "123" and token "abc" give {"phone":"123","token":"abc"}; a null token leaves the key
	 * out, and a JSON failure returns null.
	 */
	public String buildOptionJson() {
		String optionText = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("phone", phoneInput.getText().toString());
			jsonObj.put("token", token);
			optionText = jsonObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return optionText;
	}
	public void goToRegister() {
		Intent intent = new Intent(this, RegistStep1Activity.class);
		intent.putExtra("option", buildOptionJson());
		startActivity(intent);
	}
	public void goToVerify2() {
		Intent intent = new Intent(this, LoginVerify2Activity.class);
		intent.putExtra("option", buildOptionJson());
		startActivity(intent);
	}
	public void goToUnrest1() {
		Intent intent = new Intent(this, LoginUnrest1Activity.class);
		intent.putExtra("option", buildOptionJson());
		startActivity(intent);
	}
	/** Closes the log in / registration screens that are on top, the one that asks included. */
	static void closeFlow() {
		// The top of ActivityStack is read again after each finish(); the loop ends at the first
		// activity whose simple name does not match (Login|Regist)\w*Activity, or when
		// currentActivity() returns null. RegistStep1Activity matches, for example, while
		// MainActivity does not.
		for (Activity a = ActivityStack.getInstance().currentActivity(); a != null
				&& a.getClass().getSimpleName().matches("(Login|Regist)\\w*Activity"); a = ActivityStack.getInstance().currentActivity()) {
			a.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		
	}
	
    


}
