/*
 * Sends Sina Weibo API calls through AsyncWeiboRunner. Each method fills WeiboParameters with its
 * own fields plus the token's access_token and POSTs them to a fixed endpoint. The result reaches
 * the caller's RequestListener instead of being returned.
 */
package com.hp.smartmobile;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * Provides methods for Sina Weibo service.
 * 
 */
public class WeiboUtil {

	private static final String CREATE_FRIEND = "https://api.weibo.com/2/friendships/create.json";
	
	private static final String UPDATE = "https://api.weibo.com/2/statuses/update.json";
	
	/**
	 * Image uploads use a separate upload host, unlike the other two endpoints.
	 */
	private static final String UPLOAD = "https://upload.api.weibo.com/2/statuses/upload.json";
	
	public static void createFriend(Context context, String uid, Oauth2AccessToken token, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.add("uid", uid);
		// token must not be null, since getToken is called on it without a check.
		params.add("access_token", token.getToken());
		AsyncWeiboRunner.request(context, CREATE_FRIEND, params, "POST", listener);
	}
	
	public static void updateStatus(Context context, String status, Oauth2AccessToken token, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.add("status", status);
		params.add("access_token", token.getToken());
		AsyncWeiboRunner.request(context, UPDATE, params, "POST", listener);
	}

	public static void uploadImage(Context context, String status, String picPath, Oauth2AccessToken token, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.add("status", status);
		// pic carries the path string as given, and the file is not opened in this method.
		params.add("pic", picPath);
		params.add("access_token", token.getToken());
		AsyncWeiboRunner.request(context, UPLOAD, params, "POST", listener);
	}
	
}
