// Stand-in for the Alipay client helpers (not served): no Alipay app is installed and nothing is paid unless a test says so.
package com.bellelor.mos.atmobile.alipay;

import android.content.Context;

public class MobileSecurePayHelper {
	public static final String ALIPAY_GPHONE = "com.eg.android.AlipayGphone.IAlixPay";
	public static final String MOBILE_SP = "com.alipay.android.app.IAlixPay";

	private static String installedService;
	private static boolean paid;

	/** Test knob: the pay service of the installed Alipay app (ALIPAY_GPHONE or MOBILE_SP); null (default) = none. */
	public static void setInstalledService(String service) {
		installedService = service;
	}

	/** Test knob: whether the installed app completes a payment (default false: not paid). */
	public static void setPaid(boolean p) {
		paid = p;
	}

	static String getInstalledService() {
		return installedService;
	}

	static boolean isPaid() {
		return paid;
	}

	public MobileSecurePayHelper(Context context) {
	}

	/**
	 * Detection reads only the value set through setInstalledService here, not the packages
	 * installed on the device.
	 */
	public boolean detectAlipayGphone() {
		return ALIPAY_GPHONE.equals(installedService);
	}

	public boolean detectMobile_sp() {
		return MOBILE_SP.equals(installedService);
	}
}
