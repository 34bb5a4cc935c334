// Stand-in for the old WeChat SDK (not served): WeChat is not installed unless a test says so; nothing is sent anywhere.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	private static final String TAG = "WXAPIFactory";

	private static boolean wxAppInstalled;
	private static boolean wxAppSupportAPI = true;
	private static String registeredAppId;
	private static BaseReq lastReq;

	/** Test knob: whether the WeChat app counts as installed (default false). */
	public static void setWXAppInstalled(boolean installed) {
		wxAppInstalled = installed;
	}

	/** Test knob: whether an installed WeChat is new enough for the app's requests (default true). */
	public static void setWXAppSupportAPI(boolean supported) {
		wxAppSupportAPI = supported;
	}

	/** The app id last registered, or null. */
	public static String getRegisteredAppId() {
		return registeredAppId;
	}

	/** The last request WeChat accepted, or null. */
	public static BaseReq getLastReq() {
		return lastReq;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * checkSignature is ignored here; with true the SDK verifies the installed WeChat's signature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				registeredAppId = id;
				return wxAppInstalled;
			}

			public void unregisterApp() {
				registeredAppId = null;
			}

			// Accepts any request once installed is set, without the checkArgs test the SDK runs
			// on a request before handing it to WeChat.
			public boolean sendReq(BaseReq req) {
				Log.d(TAG, "sendReq " + req.getClass().getSimpleName() + " installed=" + wxAppInstalled);
				if (!wxAppInstalled) {
					return false;
				}
				lastReq = req;
				return true;
			}

			public boolean isWXAppInstalled() {
				return wxAppInstalled;
			}

			public boolean isWXAppSupportAPI() {
				return wxAppInstalled && wxAppSupportAPI;
			}

			public boolean openWXApp() {
				return wxAppInstalled;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(BaseResp.EXTRA_TYPE)) {
					return false;
				}
				handler.onResp(new BaseResp(intent.getIntExtra(BaseResp.EXTRA_TYPE, 0),
						intent.getIntExtra(BaseResp.EXTRA_ERR_CODE, 0)));
				return true;
			}
		};
	}
}
