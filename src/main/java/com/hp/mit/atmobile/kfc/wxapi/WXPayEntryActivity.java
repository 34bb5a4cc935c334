/*
 * Receives WeChat SDK callbacks. onCreate reads the WeChat app id from the resource service,
 * builds the IWXAPI and hands it the launching intent, and onNewIntent does the same for later
 * intents. The SDK then calls onResp, which passes the error code as a string to the
 * TENCENT_WEIXIN_SERVICE service and closes the activity.
 */
package com.hp.mit.atmobile.kfc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.IServiceLocator;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ServiceInfo;
import com.hp.smartmobile.service.IPayService;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.ISocialService;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
    public String APP_ID = "";
	private IWXAPI api;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_act);
		
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
		ServiceInfo serviceInfo = resMgr.getServiceInfo();
		APP_ID = serviceInfo.getTencentWeiXinAppId();
		// api is null on a fresh instance, so it is created once here; onNewIntent relies on this
		// having run first.
		if(api == null)
			api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		IServiceLocator sLocator = SmartMobile.singleton().getServiceLocator();
		// 5 is the WeChat pay response type
		if(resp.getType() == 5){
            // The else branch casts the same registered object to ISocialService, so that object
            // must implement both interfaces.
            IPayService service = (IPayService)sLocator.lookupService("TENCENT_WEIXIN_SERVICE");
            service.onPayResp(String.valueOf(resp.errCode));
		} else {
			// any other answer (a share) settles the pending social action
			((ISocialService) sLocator.lookupService("TENCENT_WEIXIN_SERVICE")).onResp(String.valueOf(resp.errCode));
		}
		// The activity closes after every response, whatever its type.
		finish();
	}
}
