// Stand-in for the old WeChat SDK (not served): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	void unregisterApp();

	boolean sendReq(BaseReq req);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean openWXApp();

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
