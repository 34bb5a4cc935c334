// Stand-in for the Sina Weibo SDK (not served): no Weibo client is installed and no sign-in is granted unless a test says so.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class WeiboShareSDK {
	private static int clientSupportApi;
	private static Bundle grant;
	private static BaseRequest lastRequest;

	/** Test knob: the share API level of an installed Weibo client; 0 (default) = not installed. */
	public static void setWeiboClient(int supportApi) {
		clientSupportApi = supportApi;
	}

	/**
	 * Test knob: the values ("uid", "access_token", "expires_in" in seconds) a sign-in answers
	 * with; null (default) = the user cancels.
	 */
	public static void setGrant(Bundle values) {
		grant = values;
	}

	public static Bundle getGrant() {
		return grant;
	}

	/** The last request the client accepted, or null. */
	public static BaseRequest getLastRequest() {
		return lastRequest;
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
		return new IWeiboShareAPI() {
			public boolean isWeiboAppInstalled() {
				return clientSupportApi > 0;
			}

			public boolean isWeiboAppSupportAPI() {
				return clientSupportApi > 0;
			}

			public int getWeiboAppSupportAPI() {
				return clientSupportApi;
			}

			public boolean registerApp() {
				return clientSupportApi > 0;
			}

			// Only keeps the request for getLastRequest, where the SDK hands it to the Weibo
			// client to share.
			public boolean sendRequest(BaseRequest request) {
				Log.d("WeiboShareSDK", "sendRequest " + request.getClass().getSimpleName() + " app=" + appKey);
				if (clientSupportApi <= 0) {
					return false;
				}
				lastRequest = request;
				return true;
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(BaseResponse.EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra(BaseResponse.EXTRA_ERR_CODE, 2);
				resp.errMsg = intent.getStringExtra(BaseResponse.EXTRA_ERR_MSG);
				handler.onResponse(resp);
				return true;
			}
		};
	}
}
