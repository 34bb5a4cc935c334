/*
 * Declares payment operations: pay takes a request string with separate success and failure
 * callbacks, and onPayResp receives the result.
 */
package com.hp.smartmobile.service;

public interface IPayService {
	
	public void pay (String payReq, CallbackListener onSuccess, CallbackListener onFail);
	
	public void checkApp (CallbackListener listener);
	
	public void startApp ();
	
	public void onPayResp (String result);
	
	public interface CallbackListener {
		public void onSuccess (Object result);
		
		public void onFail (Object error);
	}
}
