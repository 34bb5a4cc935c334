/*
 * Bridges WeChat payment actions from JavaScript to the pay service registered as
 * TENCENT_WEIXIN_SERVICE. checkwxpay asks the service whether the app is available and relays its
 * answer. wxpayment unwraps a JSON string of status and data, and for status "ok" hands data to
 * the service's pay call. startwx opens the app. Every handler does nothing when the service
 * lookup returns null. Payment results travel two ways: back through the Cordova callback, and
 * into the page as a JavaScript call.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ClientResult;
import com.hp.smartmobile.service.IPayService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WxPayPlugin extends CordovaPlugin {
	private static final String TAG = "WXPAYPlugin";
	
	/**
	 * Action names are instance fields compared ignoring case.
	 */
	private String CHECK_WXPAY = "checkwxpay";
	private String WXPAYMENT = "wxpayment";
	private String STARTWX = "startwx";

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		if (CHECK_WXPAY.equalsIgnoreCase(action)) {
			return checkWxPay(callbackContext);
		}
		if (WXPAYMENT.equalsIgnoreCase(action)) {
			return payment(args, callbackContext);
		}
		if (STARTWX.equalsIgnoreCase(action)) {
			return startWX();
		}
		return super.execute(action, args, callbackContext);
	}

	/**
	 * check wx pay environment
	 */
	public boolean checkWxPay(final CallbackContext callbackContext) {
		
		IPayService payService = (IPayService) SmartMobile.singleton()
				.getServiceLocator()
				.lookupService("TENCENT_WEIXIN_SERVICE");
		if (payService != null) {
			
			// The answer arrives asynchronously through the listener, after this method has
			// already returned true.
			payService.checkApp(new IPayService.CallbackListener() {
				
				@Override
				public void onSuccess(Object d) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ClientResult
							.generateClientResult(cordova.getActivity(),
									0, d).toJSONObject()));
				}
				
				@Override
				public void onFail(Object error) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult
							.generateClientResult(cordova.getActivity(),
									-1, error)
									.toJSONObject()));
				}
			});
		}
		return true;
	}

	/**
	 * payment by wxpay
	 */
	public boolean payment(final JSONArray args,
			final CallbackContext callbackContext) {

		try {

			// The info field holds JSON as a string, for example {"status":"ok","data":"..."}, so
			// it is parsed a second time. A missing field throws and lands in the catch.
			JSONObject object = args.getJSONObject(0);
			String sinfo = object.getString("info");

			JSONObject jinfo = new JSONObject(sinfo);
			String status = jinfo.getString("status");
			final String data = jinfo.getString("data");

			// Any status other than "ok" returns true without sending a result.
			if ("ok".equals(status)) {
				IPayService payService = (IPayService) SmartMobile
						.singleton()
						.getServiceLocator()
						.lookupService("TENCENT_WEIXIN_SERVICE");
				if (payService != null) {
					payService.pay(data,
							new IPayService.CallbackListener() {
								@Override
								public void onSuccess(Object d) {
									// Success is reported as a bare OK with no payload, and only
									// when the callback has a non-empty id.
									if (callbackContext!=null && !(callbackContext.getCallbackId().isEmpty())) {
										callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
									}
								}

								@Override
								public void onFail(Object error) {
									callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ClientResult
											.generateClientResult(
													cordova.getActivity(),
													-1, error)
													.toJSONObject()));
								}
							}, 
							new IPayService.CallbackListener(){

								// This second listener reports to the page directly. The result's
								// string form is placed unquoted as the first argument of
								// verifyPaymentInfo, with an empty string as the second.
								@Override
								public void onSuccess(Object d) {
									CordovaActivity act = (CordovaActivity) cordova.getActivity();
									act.sendJavascript("kfcmos.page.accountingCenter.verifyPaymentInfo(" + d + ",'')");
								}

								@Override
								public void onFail(Object error) {
									CordovaActivity act = (CordovaActivity) cordova.getActivity();
									act.sendJavascript("kfcmos.page.accountingCenter.verifyPaymentInfo(" + error + ",'')");
								}
								
							});
				}
			}
			return true;
		} catch (Exception e) {
			// Returning false here, unlike every other path, reports the action to Cordova as not
			// handled.
			Logger.getLogger(TAG).error(e);
			return false;
		}
	}
	
	/**
	 * jump to wx client
	 */
	public boolean startWX() {
		IPayService payService = (IPayService) SmartMobile.singleton()
				.getServiceLocator()
				.lookupService("TENCENT_WEIXIN_SERVICE");
		if (payService != null) {
			// No result is sent for startwx; the action only launches the app.
			payService.startApp();
		}
		return true;
	}

}
