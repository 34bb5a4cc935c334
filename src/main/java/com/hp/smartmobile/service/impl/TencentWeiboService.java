/*
 * Connects the app to Tencent Weibo for binding, unbinding and sharing, and keeps the login token
 * in the storage service and in the SDK's shared preferences. Both bind and share read the app id
 * and secret from the resource service and go through auth. auth reuses a stored, unexpired token,
 * or starts SSO through AuthHelper and falls back to the SDK's web Authorize screen when the Weibo
 * app is missing or mismatched. Screens launched through ServiceAgentAct report back in
 * onExternalActivityResult, which is keyed by request code and completes, then clears, the pending
 * listener held in mShareCallbackListener or mAuthCallbackListener.
 */
package com.hp.smartmobile.service.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ServiceInfo;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.ISocialService;
import com.hp.smartmobile.service.IStorageManager;
import com.hp.smartmobile.service.ServiceAgentAct;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.SocialService;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.ReAddActivity;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

import org.json.JSONObject;

public class TencentWeiboService extends SmartMobileService implements ISocialService, SocialService {

	/**
	 * Request code that onExternalActivityResult matches to route the ReAddActivity result to the
	 * share listener.
	 */
	private final static int REQ_CODE_SHARE = 1;

	/**
	 * Request code for the web Authorize screen, whose result onExternalActivityResult turns into
	 * a stored token.
	 */
	private final static int REQ_CODE_AUTH = 2;

	/**
	 * Listener of the pending share; a new share call replaces it, and it is nulled once notified.
	 */
	private CallbackListener mShareCallbackListener;

	/**
	 * Listener of the pending authorization, used by both the SSO callbacks and the web-authorize
	 * result; each nulls it after notifying.
	 */
	private CallbackListener mAuthCallbackListener;

	public TencentWeiboService(IContextable context) {
		super(context);
	}

	@Override
	protected void onCreate() {

		// The service does no setup of its own, so readiness is reported right away when a
		// listener was registered.
		OnStatusChangeListener listener = getInitializtionListener();
		if (listener != null) {
			listener.onReady(this);
		}
	}

	@Override
	public void bind(CallbackListener listener) {
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton()
				.getServiceLocator().lookupService("RESOURCE_SERVICE");
		ServiceInfo serviceInfo = resMgr.getServiceInfo();
		// Long.valueOf throws NumberFormatException unless the configured app id is a decimal
		// number, e.g. "801234" gives 801234L.
		long appId = Long.valueOf(serviceInfo.getTencentWeiboAppId());
		String appSecret = serviceInfo.getTencentWeiboAppSecret();
		auth(appId, appSecret, listener);
	}

	@Override
	public void unbind(CallbackListener listener) {
		// Drops the stored token so that isBound returns false afterwards; success is reported
		// without any server call.
		clearAccessToken();
		listener.onSuccess();
	}

	@Override
	public void share(final String content, String imagePath,
			CallbackListener listener) {
		// Stored before auth so a failed auth can report to it; after auth succeeds it stays
		// pending until the REQ_CODE_SHARE result arrives.
		mShareCallbackListener = listener;
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton()
				.getServiceLocator().lookupService("RESOURCE_SERVICE");
		ServiceInfo serviceInfo = resMgr.getServiceInfo();
		long appId = Long.valueOf(serviceInfo.getTencentWeiboAppId());
		String appSecret = serviceInfo.getTencentWeiboAppSecret();
		auth(appId, appSecret, new CallbackListener() {
			@Override
			public void onSuccess() {

				// FLAG_ACTIVITY_NEW_TASK below lets startActivity work even when this raw context
				// is not an Activity.
				Context context = (Context) getContext().getRawContext();
				Bundle bundle = new Bundle();
				bundle.putString("content", content);
				Intent i = new Intent(context, ServiceAgentAct.class);
				// The extras name the activity for ServiceAgentAct to open, its extras, the
				// request code and the requesting service; the result is later matched on
				// REQ_CODE_SHARE.
				i.putExtra("EXTERNAL_ACTIVITY_NAME",
						ReAddActivity.class);
				i.putExtra("EXTERNAL_ACTIVITY_EXTRAS", bundle);
				i.putExtra("EXTERNAL_REQUESTCODE", REQ_CODE_SHARE);
				i.putExtra("EXTERNAL_REQUEST_SERVICE", "TENCENT_WEIBO_SERVICE");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}

			@Override
			public void onFail(String error) {
				// Auth failed, so the share never starts and its listener is told and released
				// here.
				mShareCallbackListener.onFail(error);
				mShareCallbackListener = null;
			}
		});
	}
	
	@Override
	public void share(String content,String imagePath,JSONObject opts,CallbackListener listener){
		
	}

	@Override
	public boolean isBound() {
		// Bound only means an open id is stored; the token's expiry is not checked here.
		return readAccessToken() != null;
	}

	@Override
	public void follow(String name, CallbackListener listener) {
		listener.onFail("Unimplements");
	}

	private void auth(long appid, String app_secket,
			CallbackListener listener) {
		// Kept in a field because the SSO callbacks and the web-authorize result arrive later and
		// must reach this listener.
		mAuthCallbackListener = listener;
		WeiboToken token = readAccessToken();

		// expiresIn is compared with the current time in milliseconds; after clearAccessToken it
		// is 0, so the else branch re-authorizes.
		if (token != null && token.expiresIn > System.currentTimeMillis()) {
			listener.onSuccess();
		} else {
			final Context context = (Context) getContext().getRawContext();
			// Callbacks are registered before AuthHelper.auth starts the flow, and each one
			// unregisters so a registration does not outlive one attempt.
			AuthHelper.register(context, appid, app_secket,
					new OnAuthListener() {
						@Override
						public void onWeiBoNotInstalled() {
							// Unregisters first so the SSO listener is not left attached while the
							// web flow runs.
							AuthHelper.unregister(context);

							// Without the Weibo app, fall back to the web authorization page
							Bundle bundle = new Bundle();
							IResourceManager resMgr = (IResourceManager) SmartMobile
									.singleton().getServiceLocator()
									.lookupService("RESOURCE_SERVICE");
							ServiceInfo serviceInfo = resMgr.getServiceInfo();

							// The web screen gets the app id as APP_KEY plus the configured
							// redirect URI; the secret is not passed.
							bundle.putString("APP_KEY",
									serviceInfo.getTencentWeiboAppId());
							bundle.putString("REDIRECT_URI",
									serviceInfo.getTencentWeiboRedirectUri());
							Intent i = new Intent(context,
									ServiceAgentAct.class);
							i.putExtra(
									"EXTERNAL_ACTIVITY_EXTRAS",
									bundle);
							i.putExtra("EXTERNAL_ACTIVITY_NAME",
									Authorize.class);
							i.putExtra("EXTERNAL_REQUESTCODE",
									REQ_CODE_AUTH);
							i.putExtra("EXTERNAL_REQUEST_SERVICE",
									"TENCENT_WEIBO_SERVICE");
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							context.startActivity(i);

						}

						@Override
						public void onWeiboVersionMisMatch() {
							AuthHelper.unregister(context);
							// As in the not-installed path, the web authorization page gets the
							// APP_KEY and REDIRECT_URI extras.
							Bundle bundle = new Bundle();
							ServiceInfo serviceInfo = ((IResourceManager) SmartMobile.singleton()
									.getServiceLocator().lookupService("RESOURCE_SERVICE")).getServiceInfo();
							bundle.putString("APP_KEY", serviceInfo.getTencentWeiboAppId());
							bundle.putString("REDIRECT_URI", serviceInfo.getTencentWeiboRedirectUri());
							Intent i = new Intent(context,
									ServiceAgentAct.class);
							i.putExtra("EXTERNAL_ACTIVITY_EXTRAS", bundle);
							i.putExtra("EXTERNAL_ACTIVITY_NAME",
									Authorize.class);
							i.putExtra("EXTERNAL_REQUESTCODE",
									REQ_CODE_AUTH);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("EXTERNAL_REQUEST_SERVICE",
									"TENCENT_WEIBO_SERVICE");
							context.startActivity(i);
						}

						@Override
						public void onAuthFail(int result, String err) {
							// The SDK's error text is passed on; the numeric result is dropped.
							AuthHelper.unregister(context);
							mAuthCallbackListener.onFail(err);
							mAuthCallbackListener = null;
						}

						@Override
						public void onAuthPassed(String name, WeiboToken token) {
							// The token is saved before the listener runs, so a share continuing
							// from onSuccess sees isBound as true.
							writeAccessToken(name, token);
							AuthHelper.unregister(context);
							mAuthCallbackListener.onSuccess();
							mAuthCallbackListener = null;
						}
					});
			AuthHelper.auth(context, "");
		}
	}

	/**
	 * Writes the token to two places: the storage service, which readAccessToken reads, and the
	 * SDK's shared preferences through Util.
	 */
	protected void writeAccessToken(String name, WeiboToken token) {
		Context context = (Context) getContext().getRawContext();
		IStorageManager smgr = (IStorageManager) SmartMobile.singleton()
				.getServiceLocator().lookupService("STORAGE_SERVICE");
		smgr.setProperty("tencent_weibo_open_key",
				token.omasKey);
		smgr.setProperty("tencent_weibo_open_id",
				token.openID);
		smgr.setProperty("tencent_weibo_token",
				token.accessToken);
		smgr.setProperty("tencent_weibo_expires_in",
				Long.toString(token.expiresIn));
		smgr.setProperty("tencent_weibo_name", name);
		// The same name fills the nick, since the SSO callback supplies only one name.
		smgr.setProperty("tencent_weibo_nick", name);
		smgr.setProperty("tencent_weibo_refresh_token",
				token.refreshToken);
		smgr.setProperty("tencent_weibo_omas_token",
				token.omasToken);

		Util.saveSharePersistent(context, "ACCESS_TOKEN", token.accessToken);
		Util.saveSharePersistent(context, "EXPIRES_IN",
				String.valueOf(token.expiresIn));
		Util.saveSharePersistent(context, "OPEN_ID", token.openID);
		Util.saveSharePersistent(context, "OPEN_KEY", token.omasKey);
		Util.saveSharePersistent(context, "REFRESH_TOKEN", "");
		Util.saveSharePersistent(context, "NAME", name);
		Util.saveSharePersistent(context, "NICK", name);
		IResourceManager resMgr = (IResourceManager) SmartMobile.singleton()
				.getServiceLocator().lookupService("RESOURCE_SERVICE");

		Util.saveSharePersistent(context, "CLIENT_ID", resMgr
				.getServiceInfo().getTencentWeiboAppId());
		// Authorization time is kept in seconds, e.g. 5500 ms becomes 5.
		Util.saveSharePersistent(context, "AUTHORIZETIME",
				String.valueOf((System.currentTimeMillis() / 1000l)));

	}

	protected WeiboToken readAccessToken() {
		IStorageManager smgr = (IStorageManager) SmartMobile.singleton()
				.getServiceLocator().lookupService("STORAGE_SERVICE");
		String openid = smgr
				.getProperty("tencent_weibo_open_id");
		WeiboToken token = null;
		// A missing open id means the service was never bound or was cleared, since
		// clearAccessToken nulls it.
		if (openid == null)
			token = null;
		else {
			String openkey = smgr
					.getProperty("tencent_weibo_open_key");
			String atoken = smgr
					.getProperty("tencent_weibo_token");
			String expires = smgr
					.getProperty("tencent_weibo_expires_in");

			String refreshToken = smgr
					.getProperty("tencent_weibo_refresh_token");
			String omasToken = smgr
					.getProperty("tencent_weibo_omas_token");

			// Long.parseLong throws NumberFormatException if the expiry is missing while an open
			// id exists.
			long expiresTime = Long.parseLong(expires);
			token = makeToken(atoken, openkey, openid, expiresTime,
					refreshToken, omasToken);
		}
		return token;

	}

	/**
	 * Fills a new WeiboToken field by field; both the stored token and the web-authorize result
	 * are built here.
	 */
	private WeiboToken makeToken(String accessToken, String omasKey,
			String openId, long expiresIn, String refreshToken,
			String omasToken) {
		WeiboToken token = new WeiboToken();
		token.accessToken = accessToken;
		token.omasKey = omasKey;
		token.openID = openId;
		token.expiresIn = expiresIn;
		token.refreshToken = refreshToken;
		token.omasToken = omasToken;
		return token;
	}

	protected void clearAccessToken() {
		Context context = (Context) getContext().getRawContext();
		IStorageManager smgr = (IStorageManager) SmartMobile.singleton()
				.getServiceLocator().lookupService("STORAGE_SERVICE");
		// Nulling the open id is what makes readAccessToken return null; the expiry is reset to
		// "0" so it still parses.
		smgr.setProperty("tencent_weibo_open_key", null);
		smgr.setProperty("tencent_weibo_open_id", null);
		smgr.setProperty("tencent_weibo_token", null);
		smgr.setProperty("tencent_weibo_expires_in",
				Long.toString(0));
		// Also wipes the SDK preferences that writeAccessToken filled.
		Util.clearSharePersistent(context);
	}

	@Override
	protected void onExternalActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only RESULT_CANCELED and RESULT_OK are handled; any other result code leaves the
		// listener pending.
		if (requestCode == REQ_CODE_SHARE) {
			if (resultCode == Activity.RESULT_CANCELED
					&& mShareCallbackListener != null) {
				mShareCallbackListener.onFail("User canceled");
				mShareCallbackListener = null;
			} else if (resultCode == Activity.RESULT_OK) {
				mShareCallbackListener.onSuccess();
				mShareCallbackListener = null;
			}
		} else if (requestCode == REQ_CODE_AUTH) {
			if (resultCode == Activity.RESULT_CANCELED
					&& mAuthCallbackListener != null) {
				mAuthCallbackListener.onFail("User canceled");
				mAuthCallbackListener = null;
			} else if (resultCode == Activity.RESULT_OK) {
				// The web screen returns the token fields as string extras, and EXPIRES_IN must
				// parse as a long.
				String name = data.getStringExtra("NAME");
				String accessToken = data.getStringExtra("ACCESS_TOKEN");
				String openid = data.getStringExtra("OPEN_ID");
				long expriesIn = Long.parseLong(data
						.getStringExtra("EXPIRES_IN"));
				String openKey = data.getStringExtra("OPEN_KEY");
				String refreshToken = data.getStringExtra("REFRESH_TOKEN");
				data.getStringExtra("NICK");
				data.getStringExtra("CLIENT_ID");

				WeiboToken token = makeToken(accessToken, openKey, openid,
						expriesIn, refreshToken, accessToken);
				writeAccessToken(name, token);
				mAuthCallbackListener.onSuccess();
				mAuthCallbackListener = null;
			}
		}
		// The superclass is called after handling, for matched and unmatched request codes alike.
		super.onExternalActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResp(String resp) {
		
	}
}
