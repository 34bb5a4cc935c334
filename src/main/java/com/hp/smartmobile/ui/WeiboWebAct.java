/*
 * Starts Sina Weibo authorization through the SDK's WeiboAuth.anthorize call, using the app key
 * and redirect URI from the resource service, and forwards the result to the SINA_WEIBO_SERVICE
 * service. Each of the three listener callbacks fills a Message with the matching outcome code,
 * sends it and finishes the activity.
 */
package com.hp.smartmobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ServiceInfo;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.impl.SinaWeiboService;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboWebAct extends Activity{
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 授权
        authroize();
       
    }

    private void authroize() {

        IResourceManager resMgr = (IResourceManager)SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
        ServiceInfo serviceInfo = resMgr.getServiceInfo();

        // Scope "all" is the same one the SSO activity requests, so both sign-in paths ask for the
        // same permissions.
        WeiboAuth weiboAuth = new WeiboAuth(this, serviceInfo.getSinaWeiboAppKey(),serviceInfo.getSinaWeiboRedirectUri(), "all");
        weiboAuth.anthorize(new WeiboAuthListener() {
        	
			@Override
			public void onWeiboException(WeiboException e) {
				Message msg = Message.obtain();
	    		msg.what = SinaWeiboService.AUTHORIZE_EXCEPTION;
	    		// Only the exception text reaches the service, not the exception object.
	    		msg.obj = e.getMessage();
	    		SmartMobileService service = (SmartMobileService) SmartMobile.singleton().getServiceLocator().lookupService("SINA_WEIBO_SERVICE");
	    		service.sendMessage(msg);
	    		finish();
			}
			
			@Override
			public void onComplete(Bundle bundle) {
	    		Message msg = Message.obtain();
	    		msg.what = SinaWeiboService.AUTHORIZE_COMPLETE;
	    		// The credential bundle from the SDK is passed on as the message object.
	    		msg.obj = bundle;
	    		SmartMobileService service = (SmartMobileService) SmartMobile.singleton().getServiceLocator().lookupService("SINA_WEIBO_SERVICE");
	    		service.sendMessage(msg);
	    		finish();
			}
			
			@Override
			public void onCancel() {
		    	Message msg = Message.obtain();
		    	msg.what = SinaWeiboService.AUTHORIZE_CANCEL;
		    	SmartMobileService service = (SmartMobileService) SmartMobile.singleton().getServiceLocator().lookupService("SINA_WEIBO_SERVICE");
		    	service.sendMessage(msg);
		    	finish();
			}
		});
        
    }

}
