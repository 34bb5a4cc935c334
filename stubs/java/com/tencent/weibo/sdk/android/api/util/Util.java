// Stand-in for the Tencent Weibo SDK (not served): the SDK's own store of the signed-in account, in SharedPreferences.
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Util {
	private static final String PREFS = "tencent_weibo_sdk";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean saveSharePersistent(Context context, String key, String value) {
		return prefs(context).edit().putString(key, value).commit();
	}

	public static void clearSharePersistent(Context context) {
		prefs(context).edit().clear().commit();
	}
}
