/*
 * Starts QQ wallet payments and returns the answer to the one caller waiting for it. pay passes
 * the order token to mobile QQ and keeps the callback as pending. deliverPayResult takes that
 * callback once and reports success or failure with QQ's message.
 */
package qqpay;

import android.app.Activity;

import bw.PayResult;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.service.SmartMobileService;
import com.tenpay.paybyqq.Tenpay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ wallet payments (TENCENT_QQPAY_SERVICE): the order's token goes to mobile QQ; QQ's answer
 * comes back through QQpayCallbackActivity to the callback of the pending payment.
 */
public class QqPayService extends SmartMobileService {

	public interface Callback {
		public void onSuccess(String result);

		public void onFail(String error);
	}

	private Callback pending;

	public QqPayService(IContextable context) {
		super(context);
	}

	@Override
	protected void onCreate() {
		OnStatusChangeListener listener = getInitializtionListener();
		if (listener != null) {
			listener.onReady(this);
		}
	}

	/** json: {tokenId} of the order. */
	public synchronized void pay(String json, Activity activity, Callback callback) {
		String tokenId;
		try {
			tokenId = new JSONObject(json).getString("tokenId");
		} catch (JSONException e) {
			callback.onFail(e.getMessage());
			return;
		}
		if (!Tenpay.startQQPay(activity, tokenId)) {
			callback.onFail("QQ is not installed");
			return;
		}
		// The callback is kept only after QQ was launched. A later pay replaces it, so an earlier
		// caller then never hears back.
		pending = callback;
	}

	public void openPay(String json, Activity activity, Callback callback) {
		pay(json, activity, callback);
	}

	public void deliverPayResult(PayResult result) {
		Callback callback;
		// Taking and clearing the callback under the lock makes a repeated delivery do nothing.
		// Calling it outside the lock lets it start another payment.
		synchronized (this) {
			callback = pending;
			pending = null;
		}
		if (callback == null) {
			return;
		}
		if (result.isSuccess()) {
			callback.onSuccess(result.retMsg);
		} else {
			callback.onFail(result.retMsg);
		}
	}
}
