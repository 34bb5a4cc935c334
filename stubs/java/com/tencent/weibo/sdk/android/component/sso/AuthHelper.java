// Stand-in for the Tencent Weibo SDK (not served): no Tencent Weibo client is installed and no sign-in is granted unless a test says so.
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

public class AuthHelper {
	private static String grantedName;
	private static WeiboToken grantedToken;
	private static OnAuthListener listener;
	private static boolean clientInstalled;

	/** Test knob: the account a sign-in (client or web) passes with; a null token (default) = no sign-in. */
	public static void setGrant(String name, WeiboToken token) {
		grantedName = name;
		grantedToken = token;
	}

	/** Test knob: whether the Tencent Weibo client is installed for sign-in (default false: web sign-in). */
	public static void setClientInstalled(boolean installed) {
		clientInstalled = installed;
	}

	public static String getGrantedName() {
		return grantedName;
	}

	public static WeiboToken getGrantedToken() {
		return grantedToken;
	}

	/**
	 * Keeps only the listener; the SDK also uses appId and appSecret for sign-in through the
	 * client.
	 */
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
		if (!clientInstalled) {
			l.onWeiBoNotInstalled();
			return false;
		}
		if (grantedToken == null) {
			l.onAuthFail(-1, "not authorised");
			return false;
		}
		l.onAuthPassed(grantedName, grantedToken);
		return true;
	}
}
