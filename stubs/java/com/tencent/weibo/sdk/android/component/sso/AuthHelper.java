// Stand-in for the Tencent Weibo SDK (not served): no Tencent Weibo client is installed unless a test grants a sign-in.
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

public class AuthHelper {
	private static String grantedName;
	private static WeiboToken grantedToken;
	private static OnAuthListener listener;

	/** Test knob: the account a sign-in passes with; a null token (default) = no client, no sign-in. */
	public static void setGrant(String name, WeiboToken token) {
		grantedName = name;
		grantedToken = token;
	}

	public static String getGrantedName() {
		return grantedName;
	}

	public static WeiboToken getGrantedToken() {
		return grantedToken;
	}

	public static void register(Context context, long appId, String appSecret, OnAuthListener l) {
		listener = l;
	}

	public static void unregister(Context context) {
		listener = null;
	}

	public static boolean auth(Context context, String extra) {
		OnAuthListener l = listener;
		if (l == null) {
			return false;
		}
		if (grantedToken == null) {
			l.onWeiBoNotInstalled();
			return false;
		}
		l.onAuthPassed(grantedName, grantedToken);
		return true;
	}
}
