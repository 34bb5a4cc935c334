// Stand-in for the Tenpay "pay by QQ" SDK (not served): mobile QQ is not installed and pays nothing unless a test says so.
package com.tenpay.paybyqq;

import android.content.Context;
import android.util.Log;

public class Tenpay {
	private static String mobileQQVersion;

	/** Test knob: the version of an installed mobile QQ; null (default) = not installed. */
	public static void setMobileQQVersion(String version) {
		mobileQQVersion = version;
	}

	public static boolean checkMobileQQ(Context context) {
		return mobileQQVersion != null;
	}

	public static String getMobileQQVersion(Context context) {
		return mobileQQVersion;
	}

	/** Hands the order to mobile QQ; false when it is not installed. QQ's answer comes back as an intent. */
	public static boolean startQQPay(Context context, String tokenId) {
		Log.d("Tenpay", "startQQPay token=" + tokenId + " qq=" + mobileQQVersion);
		return mobileQQVersion != null;
	}
}
