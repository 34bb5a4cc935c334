// Stand-in for the Sina Weibo SDK (not served): the Weibo API cannot be reached, so every call answers "not authorised" later on the main thread.
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {

	public static void request(Context context, final String url, WeiboParameters params,
			String httpMethod, final RequestListener listener) {
		Log.d("AsyncWeiboRunner", httpMethod + " " + url + " " + params);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onError(new WeiboException("not authorised: " + url));
			}
		});
	}
}
