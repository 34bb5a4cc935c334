// Stand-in for the Tencent QQ open SDK (not served): QQ is not installed unless a test says so.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {
	private static boolean qqInstalled;

	/** Test knob: whether the QQ app counts as installed (default false). */
	public static void setQQInstalled(boolean installed) {
		qqInstalled = installed;
	}

	/**
	 * Ignores appId, which the SDK binds the instance to.
	 */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isAppInstalled(Context context) {
		return qqInstalled;
	}
}
