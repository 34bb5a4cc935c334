/*
 * Runs Sina Weibo single sign-on and reports the outcome to the service registered as
 * SINA_WEIBO_SERVICE. onCreate builds the auth object from the app key and redirect URI held by
 * the resource service, then starts authorization with this activity as the listener. The result
 * arrives through onActivityResult, which hands it to the SsoHandler so that one of the three
 * callbacks runs. Each callback posts a Message whose what field names the outcome, then finishes.
 */
package com.hp.smartmobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ServiceInfo;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.impl.SinaWeiboService;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboSSOAct extends Activity implements
        WeiboAuthListener{

    /**
     * Kept as a field because onActivityResult must pass the SSO result back to the same handler
     * that started it.
     */
    private SsoHandler mSsoHandler;
    private WeiboAuth mWeiboAuth;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        IResourceManager resMgr = (IResourceManager)SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
        ServiceInfo serviceInfo = resMgr.getServiceInfo();
        mWeiboAuth = new WeiboAuth(this, serviceInfo.getSinaWeiboAppKey(), serviceInfo.getSinaWeiboRedirectUri(), "all");      
        
        mSsoHandler = new SsoHandler(this, mWeiboAuth);
        mSsoHandler.authorize(this);    
    }
    

    @Override
    public void onCancel() {
    	// If no such service is registered, the message is skipped but the activity still
    	// finishes.
    	SmartMobileService service = (SmartMobileService) SmartMobile.singleton().getServiceLocator().lookupService("SINA_WEIBO_SERVICE");
    	if (service!=null){
    		Message msg = Message.obtain();
    		msg.what = SinaWeiboService.AUTHORIZE_CANCEL;
    		service.sendMessage(msg);
    	}
    	finish();
    }

    @Override
    public void onComplete(Bundle bundle) {
    	SmartMobileService service = (SmartMobileService) SmartMobile.singleton().getServiceLocator().lookupService("SINA_WEIBO_SERVICE");
    	if (service!=null){
    		Message msg = Message.obtain();
    		msg.what = SinaWeiboService.AUTHORIZE_COMPLETE;
    		// The credential bundle from the SDK travels to the service as the message object.
    		msg.obj = bundle;
    		service.sendMessage(msg);
    	}
    	finish();
    }

    @Override
    public void onWeiboException(WeiboException e) {
    	SmartMobileService service = (SmartMobileService) SmartMobile.singleton().getServiceLocator().lookupService("SINA_WEIBO_SERVICE");
    	if (service!=null){
    		Message msg = Message.obtain();
    		msg.what = SinaWeiboService.AUTHORIZE_EXCEPTION;
    		// Only the exception text is sent, not the exception itself.
    		msg.obj = e.getMessage();
    		service.sendMessage(msg);
    	}
    	finish();
    }

    /**
     * 当 SSO 授权 Activity 退出时，该函数被调用。
     * 
     * @see {@link Activity#onActivityResult}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

}
