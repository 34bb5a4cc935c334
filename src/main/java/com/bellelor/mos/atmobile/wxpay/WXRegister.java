/*
 * On every received broadcast, reads the WeChat app ID from the resource service's configuration
 * and registers it with a new WeChat SDK API instance, ignoring the intent's contents.
 */
package com.bellelor.mos.atmobile.wxpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ServiceInfo;
import com.hp.smartmobile.service.IResourceManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		IWXAPI api = WXAPIFactory.createWXAPI(context, null);

		// The cast assumes that the service registered under this key is an IResourceManager.
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
		ServiceInfo serviceInfo = resMgr.getServiceInfo();
		String appId = serviceInfo.getTencentWeiXinAppId();

		api.registerApp(appId);
	}
}
