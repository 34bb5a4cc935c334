package com.hp.smartmobile.service;

import org.json.JSONObject;

/**
 * Social actions report through CallbackListener. onResp takes a response as a JSON string.
 */
public interface ISocialService {
	/**
	 * 分享到
	 */
	public void share(String content, String imagePath, CallbackListener listener);
	
	/**
	 * 分享事件
	 * @param content
	 * @param imagePath
	 * @param clientConfig
	 * @param listener
	 */
	public void share(String content, String imagePath, JSONObject clientConfig, CallbackListener listener);
	
	/**
	 * 关注
	 * @param id
	 * @param listener
	 */
	public void follow(String id,CallbackListener listener);
	
	/**
	 * 绑定
	 * @param listener
	 */
	public void bind(CallbackListener listener);
	
	/**
	 * 解绑
	 * @param listener
	 */
	public void unbind(CallbackListener listener);
	
	public boolean isBound();
	
	/**
	 * onResp
	 * @param jsonString
	 */
	public void onResp(String jsonString);
	
	/**
	 * Success carries no value; failure carries the error only as a String.
	 */
	public interface CallbackListener {
		/**
		 * 成功返回
		 */
		public void onSuccess ();
		
		/**
		 * 失败返回
		 * @param error
		 */
		public void onFail (String error);
	}

}
