/*
 * Adds two default methods to IPayService that fit its callback-based calls into simpler forms:
 * pay with one callback, and a boolean install check.
 */
package weixin;

import android.content.Context;

import com.hp.smartmobile.service.IPayService;

/**
 * The other versions' name of WeChat pay (TENCENT_WEIXIN_SERVICE): IPayService in the form their
 * plugins call it.
 */
public interface WeixinPayService extends IPayService {

	/** The callback gets the payment's answer, or the failure to send it to WeChat. */
	public default void pay(String json, final CallbackListener callback) {
		// The first listener drops a successful send, so callback's onSuccess comes only from the
		// payment's answer, while a failed send goes to callback.
		pay(json, new CallbackListener() {
			@Override
			public void onSuccess(Object sent) {
			}

			@Override
			public void onFail(Object error) {
				callback.onFail(error);
			}
		}, callback);
	}

	/** WeChat is installed and can pay (checkApp answers at once). */
	public default boolean isAppInstalled(Context context) {
		// An array lets the anonymous listener set the result; a callback that arrives after the
		// return leaves it false.
		final boolean[] installed = new boolean[1];
		checkApp(new CallbackListener() {
			@Override
			public void onSuccess(Object info) {
				installed[0] = true;
			}

			@Override
			public void onFail(Object info) {
			}
		});
		return installed[0];
	}
}
