/*
 * Service that reports itself ready as soon as it is created. It then forwards pay requests to the
 * secure-pay helper classes and delivers the result string through a main-thread handler.
 */
package com.hp.smartmobile.service;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bellelor.mos.atmobile.alipay.MobileSecurePayHelper;
import com.bellelor.mos.atmobile.alipay.MobileSecurePayer;
import com.hp.smartmobile.IContextable;

/**
 * Alipay payments (SMARTMOBILEALIPAY_MANAGER): the order goes to the installed Alipay app, the
 * wallet first, then the secure-pay service; its answer "resultStatus={..};memo={..};result={..}"
 * comes back to the callback on the main thread.
 */
public class AlipayManager extends SmartMobileService {

	public interface PayCallback {
		public void onResult(String result);
	}

	public AlipayManager(IContextable context) {
		super(context);
	}

	@Override
	protected void onCreate() {
		OnStatusChangeListener listener = getInitializtionListener();
		// With no listener registered, readiness is not reported.
		if (listener != null) {
			listener.onReady(this);
		}
	}

	public void pay(Activity activity, String orderInfo, final PayCallback callback) {
		MobileSecurePayHelper helper = new MobileSecurePayHelper(activity);
		// Stays null when neither payment app is detected; the payer is still called with it.
		String service = null;
		if (helper.detectAlipayGphone()) {
			service = MobileSecurePayHelper.ALIPAY_GPHONE;
		} else if (helper.detectMobile_sp()) {
			service = MobileSecurePayHelper.MOBILE_SP;
		}
		// Bound to the main looper, so onResult runs on the UI thread whichever thread sends the
		// message; the result string is msg.obj.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				callback.onResult((String) msg.obj);
			}
		};
		// handleMessage ignores msg.what, so the 1 passed here does not affect how the result is
		// delivered.
		new MobileSecurePayer().pay(orderInfo, handler, 1, activity, service);
	}
}
