// Stand-in for the Alipay client helpers (not served): their debug log, written to Android's log.
package com.bellelor.mos.atmobile.alipay;

import android.util.Log;

public class BaseHelper {
	public static void log(String tag, String info) {
		Log.d(tag, info);
	}
}
