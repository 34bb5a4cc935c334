// Stand-in for the Sina Weibo SDK (not served): web sign-in; no page is shown, the answer is the sign-in a test granted, else cancel.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class WeiboAuth {
	/**
	 * Drops its arguments, though the SDK builds its sign-in page from them.
	 */
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}

	public void anthorize(WeiboAuthListener listener) {
		answer(listener);
	}

	/** Hands the granted sign-in values (see WeiboShareSDK.setGrant) to the listener, or cancels. */
	public static void answer(WeiboAuthListener listener) {
		Bundle grant = WeiboShareSDK.getGrant();
		if (grant == null) {
			listener.onCancel();
		} else {
			listener.onComplete(new Bundle(grant));
		}
	}
}
