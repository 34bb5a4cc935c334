// Stand-in for the Sina Weibo SDK (not served): sign-in through the Weibo client, which answers with the sign-in a test granted.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	/**
	 * Answers at once from the test grant, where the SDK hands sign-in to the Weibo client.
	 */
	public void authorize(WeiboAuthListener listener) {
		this.listener = listener;
		WeiboAuth.answer(listener);
	}

	/** A result from the client: OK with the sign-in values, canceled, or an error. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
			listener.onComplete(data.getExtras());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else {
			listener.onWeiboException(new WeiboException("sign-in failed: " + resultCode));
		}
	}
}
