// Stand-in for the Alipay client helpers (not served): answers through the caller's Handler that the order was not paid.
package com.bellelor.mos.atmobile.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	/** Result status codes, in the app's own convention: 0 paid, -1 failed, -2 not paid. */
	public static final int STATUS_PAID = 0;
	public static final int STATUS_NOT_INSTALLED = -1;
	public static final int STATUS_NOT_PAID = -2;

	/**
	 * Hands the order to the given pay service and sends the answer
	 * "resultStatus={code};memo={text};result={}" as msg.obj with the given what. Returns false
	 * when that service is not installed.
	 */
	public boolean pay(String orderInfo, Handler callback, int what, Activity activity, String serviceAction) {
		boolean installed = serviceAction != null && serviceAction.equals(MobileSecurePayHelper.getInstalledService());
		int status;
		String memo;
		if (!installed) {
			status = STATUS_NOT_INSTALLED;
			memo = "Alipay is not installed";
		} else if (MobileSecurePayHelper.isPaid()) {
			status = STATUS_PAID;
			memo = "paid";
		} else {
			status = STATUS_NOT_PAID;
			memo = "not paid";
		}
		BaseHelper.log("MobileSecurePayer", "pay " + orderInfo + " -> " + status);
		callback.obtainMessage(what, "resultStatus={" + status + "};memo={" + memo + "};result={}").sendToTarget();
		return installed;
	}
}
