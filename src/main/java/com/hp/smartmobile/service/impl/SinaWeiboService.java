/*
 * Connects the app's social-service interface to Sina Weibo: bind stores an OAuth2 token through
 * the storage service, share posts text or an image, and follow adds a friend. Each action records
 * its kind and callback in fields. When no valid token is stored, it launches an authorization
 * activity, and the result comes back later as a Message to handleMessage, which then finishes the
 * pending action or replays it. With a valid token, share and follow either open the share
 * activity or call WeiboUtil with a RequestListener that reports to the stored callback and resets
 * the state. All actions share one set of pending fields, so a second call made before the first
 * finishes overwrites them.
 */
package com.hp.smartmobile.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.WeiboUtil;
import com.hp.smartmobile.domain.ServiceInfo;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.ISocialService;
import com.hp.smartmobile.service.IStorageManager;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.SocialService;
import com.hp.smartmobile.ui.WeiboSSOAct;
import com.hp.smartmobile.ui.WeiboShareAct;
import com.hp.smartmobile.ui.WeiboWebAct;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Service implementation of sina weibo service: bind, unbind, share and follow.
 */
public class SinaWeiboService extends SmartMobileService  implements ISocialService, SocialService{

	/**
	 * Created lazily by getWeiboAPI; read it through that method rather than directly, because it
	 * stays null until the first call.
	 */
	private IWeiboShareAPI weiboAPI;

	/**
	 * Kind of the pending action held in currentAction; handleMessage uses it to decide how to
	 * answer an authorization result.
	 */
	private static final int ACTION_UNKNOWN=0;
	private static final int ACTION_BIND=1;
	private static final int ACTION_SHARE=2;
	private static final int ACTION_FOLLOW=3;

	/**
	 * Codes expected in msg.what by handleMessage. AUTHORIZE_COMPLETE carries a Bundle in msg.obj,
	 * and the *_EXCEPTION codes carry a String error message.
	 */
	public static final int AUTHORIZE_CANCEL=1 ;
	public static final int AUTHORIZE_COMPLETE=2 ;
	public static final int AUTHORIZE_EXCEPTION=3 ;
	public static final int SHARE_CANCEL=4 ;
	public static final int SHARE_COMPLETE=5 ;
	public static final int SHARE_EXCEPTION=6 ;
	public static final int FOLLOW_CANCEL=7 ;
	public static final int FOLLOW_COMPLETE=8 ;
	public static final int FOLLOW_EXCEPTION=9 ;

	/**
	 * Reset to ACTION_UNKNOWN when an action finishes; messages that arrive while it is
	 * ACTION_UNKNOWN only reach super.handleMessage.
	 */
	private int currentAction=ACTION_UNKNOWN;
	/**
	 * Holds the share arguments while authorization runs, so that handleMessage can replay the
	 * share once a token arrives.
	 */
	private String sharedContent;
	private String sharedImagePath;
	private String followedUserName;
	/**
	 * Callback of the pending action. Every handleMessage branch except a successful share or
	 * follow replay sets it to null after reporting.
	 */
	private CallbackListener currentCBListener;
	private Logger logger=Logger.getLogger("WeiboServiceImpl");

	public SinaWeiboService(IContextable context) {
		super(context);
	}

	/**
	 * The API object is built once, using the app key from the resource service's ServiceInfo and
	 * the raw Android context, and later calls reuse it.
	 */
	protected IWeiboShareAPI getWeiboAPI(){
		if(weiboAPI==null){
			IResourceManager resMgr=(IResourceManager) SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
			ServiceInfo serviceInfo=resMgr.getServiceInfo();
			Context context=(Context)this.getContext().getRawContext();
			weiboAPI = WeiboShareSDK.createWeiboAPI(context,serviceInfo.getSinaWeiboAppKey());
		}
		return weiboAPI;
	}



	@Override
	public void bind(CallbackListener callback) {
		// Stored before authorize() because the outcome is reported later from handleMessage, not
		// from this call.
		this.currentCBListener=callback;
		this.currentAction=ACTION_BIND;
		authorize();
	}

	@Override
	public void unbind(CallbackListener callback) {
		// Leaves currentAction and the pending fields untouched and reports success straight away.
		clearAccessToken();
		callback.onSuccess();
	}

	@Override
	public void share(String content, String imagePath, CallbackListener callback) {
		// May be null when no uid is stored; the private overload then starts authorization.
		Oauth2AccessToken accessToken=this.readAccessToken();
		this.share(content, imagePath, callback,accessToken);
	}


	/**
	 * Called by the public share with the stored token, and by handleMessage with a freshly parsed
	 * token and a null callback, in which case the already stored callback is kept.
	 */
	private void share(String content, String imagePath, CallbackListener callback,Oauth2AccessToken accessToken) {
		this.currentAction=ACTION_SHARE;
		Context androidContext =(Context) getContext().getRawContext();

		// Without a usable token, the arguments are kept in fields and authorization starts.
		// handleMessage calls this method again on AUTHORIZE_COMPLETE.
		if(accessToken==null||!accessToken.isSessionValid()){
			this.sharedContent=content;
			this.sharedImagePath=imagePath;
			authorize();
		}else{

			// When the Weibo app is installed, WeiboShareAct handles the share, and the outcome
			// returns as a SHARE_* message.
			if(this.getWeiboAPI().isWeiboAppInstalled()){
				Intent intent=new Intent(androidContext,WeiboShareAct.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
				intent.putExtra("share_content", content);
				intent.putExtra("share_image", imagePath);
				androidContext.startActivity(intent);
			}else if(imagePath!=null&&imagePath.length()>0){
				// A non-empty image path goes through WeiboUtil.uploadImage. The listener reads
				// currentCBListener when it fires, not when it is created, and unlike follow it
				// leaves that field set.
				WeiboUtil.uploadImage(androidContext, content, imagePath, accessToken, new RequestListener(){

					@Override
					public void onComplete(String response) {
						currentCBListener.onSuccess();
						sharedContent=null;
						sharedImagePath=null;
						currentAction=ACTION_UNKNOWN;
					}

					@Override
					public void onComplete4binary(
							ByteArrayOutputStream responseOS) {
						currentCBListener.onSuccess();
						sharedContent=null;
						sharedImagePath=null;
						currentAction=ACTION_UNKNOWN;
					}


					@Override
					public void onIOException(IOException e) {
						currentCBListener.onFail("network error!");
						logger.debug(e);
						sharedContent=null;
						sharedImagePath=null;
						currentAction=ACTION_UNKNOWN;
					}

					@Override
					public void onError(WeiboException e) {
						currentCBListener.onFail("weibo exception!");
						logger.debug(e);
						sharedContent=null;
						sharedImagePath=null;
						currentAction=ACTION_UNKNOWN;
					}
				});
			}else{
				// Text-only post, used when there is no image path or it is empty.
				WeiboUtil.updateStatus(androidContext, content, accessToken, new RequestListener(){

					@Override
					public void onComplete(String response) {
						currentCBListener.onSuccess();
						sharedContent=null;
						sharedImagePath=null;
						currentAction=ACTION_UNKNOWN;
					}

					@Override
					public void onComplete4binary(
							ByteArrayOutputStream responseOS) {
						currentCBListener.onSuccess();
						sharedContent=null;
						sharedImagePath=null;
						currentAction=ACTION_UNKNOWN;
					}


					@Override
					public void onIOException(IOException e) {
						currentCBListener.onFail("network error!");
						logger.debug(e);
						sharedContent=null;
						sharedImagePath=null;
						currentAction=ACTION_UNKNOWN;
					}

					@Override
					public void onError(WeiboException e) {
						currentCBListener.onFail("weibo exception!");
						logger.debug(e);
						sharedContent=null;
						sharedImagePath=null;
						currentAction=ACTION_UNKNOWN;
					}
				});
			}

		}

		// Assigned after the request or activity has started. The listeners and handleMessage read
		// the field only when they run, and a null callback from a replay keeps the listener
		// stored by the first call.
		if(callback!=null)

			this.currentCBListener=callback;
	}

	/**
	 * Body is empty: nothing is posted and the callback is never invoked.
	 */
	@Override
	public void share(String content, String imagePath, JSONObject createSchemeOptions, CallbackListener callback) {


	}

	@Override
	public boolean isBound() {
		// Bound means a token exists in storage and its session is still valid; an expired token
		// counts as unbound.
		Oauth2AccessToken token=this.readAccessToken();
		return token!=null&&token.isSessionValid();
	}

	@Override
	public void follow(String userName, CallbackListener callback) {
		Oauth2AccessToken accessToken=this.readAccessToken();
		this.follow(userName, callback,accessToken);
	}

	/**
	 * Same flow as the private share: stash userName and authorize when there is no valid token,
	 * otherwise create the friendship directly.
	 */
	private void follow(String userName, CallbackListener callback,Oauth2AccessToken accessToken) {
		this.currentAction=ACTION_FOLLOW;
		Context androidContext =(Context) getContext().getRawContext();

		if(accessToken==null||!accessToken.isSessionValid()){
			this.followedUserName=userName;
			authorize();
		}else{
			// On each outcome, this listener reports to the stored callback, then clears the
			// callback, the user name and the action.
			WeiboUtil.createFriend(androidContext, userName, accessToken, new RequestListener(){

				@Override
				public void onComplete(String response) {
					currentCBListener.onSuccess();
					currentCBListener=null;
					followedUserName=null;
					currentAction=ACTION_UNKNOWN;

				}

				@Override
				public void onComplete4binary(ByteArrayOutputStream responseOS) {
					currentCBListener.onSuccess();
					currentCBListener=null;
					followedUserName=null;
					currentAction=ACTION_UNKNOWN;
				}


				@Override
				public void onIOException(IOException e) {
					currentCBListener.onFail("network error!");
					logger.debug(e);
					currentCBListener=null;
					followedUserName=null;
					currentAction=ACTION_UNKNOWN;

				}

				@Override
				public void onError(WeiboException e) {
					currentCBListener.onFail("weibo exception!");
					logger.debug(e);
					currentCBListener=null;
					followedUserName=null;
					currentAction=ACTION_UNKNOWN;
				}
			});
		}


		// Same late assignment as in share; a null callback from the replay in handleMessage keeps
		// the original listener.
		if(callback!=null)
			this.currentCBListener=callback;
	}

	@Override
	protected void handleMessage(Message msg) {

		// Each case acts only when currentAction matches, so a stale message for a finished or
		// different action does nothing here.
		switch(msg.what){
		// A cancelled authorization fails whichever action is pending and drops that action's
		// stashed arguments.
		case AUTHORIZE_CANCEL:{
			if(currentAction==ACTION_BIND){
				currentCBListener.onFail("User cancel!");
				currentCBListener=null;
				currentAction=ACTION_UNKNOWN;
			}else if(currentAction==ACTION_SHARE){
				this.sharedContent=null;
				this.sharedImagePath=null;
				currentCBListener.onFail("User cancel!");
				currentCBListener=null;
				currentAction=ACTION_UNKNOWN;
			}else if(currentAction==ACTION_FOLLOW){
				this.followedUserName=null;
				currentCBListener.onFail("User cancel!");
				currentCBListener=null;
				currentAction=ACTION_UNKNOWN;
			}
			break;
		}
		case AUTHORIZE_COMPLETE:{
			Bundle bundle=(Bundle)msg.obj;
			// Token fields come from the Bundle that the authorization activity sent in msg.obj.
			Oauth2AccessToken accessToken =Oauth2AccessToken.parseAccessToken(bundle);
			if(accessToken.isSessionValid()){

				// Bind finishes here by storing the token. Share and follow are replayed with the
				// new token, and their listeners or later messages complete them.
				if(currentAction==ACTION_BIND){
					this.writeAccessToken(accessToken);
					currentCBListener.onSuccess();
					currentCBListener=null;
					currentAction=ACTION_UNKNOWN;
				}else if(currentAction==ACTION_SHARE){
					// Passing null keeps the callback from the original share call. The new token
					// is not written to storage on this path.
					this.share(sharedContent, sharedImagePath, null,accessToken);
				}else if(currentAction==ACTION_FOLLOW){
					this.follow(followedUserName, null,accessToken);
				}
			}else{
				// When the session is invalid, the Bundle's "code" entry becomes part of the
				// failure message, for example "Authorize fail:" followed by that code.
				String errorMessage=bundle.getString("code");
				if(currentAction==ACTION_BIND||currentAction==ACTION_SHARE||currentAction==ACTION_FOLLOW){
					this.sharedContent=null;
					this.sharedImagePath=null;
					this.followedUserName=null;
					currentCBListener.onFail("Authorize fail:"+errorMessage);
					currentCBListener=null;
					currentAction=ACTION_UNKNOWN;
				}
			}
			break;
		}
		// msg.obj is expected to be a String here; a different type would throw ClassCastException
		// at the cast below.
		case AUTHORIZE_EXCEPTION:{
			if(currentAction==ACTION_BIND||currentAction==ACTION_SHARE||currentAction==ACTION_FOLLOW){
				this.sharedContent=null;
				this.sharedImagePath=null;
				this.followedUserName=null;
				String errorMessage=(String)msg.obj;
				currentCBListener.onFail(errorMessage);
				currentCBListener=null;
				currentAction=ACTION_UNKNOWN;
			}
			break;
		}
		// Share outcomes from WeiboShareAct count only while a share is pending.
		case SHARE_CANCEL:{
			if(currentAction==ACTION_SHARE){
				this.sharedContent=null;
				this.sharedImagePath=null;
				currentCBListener.onFail("User cancel!");
				currentCBListener=null;
				currentAction=ACTION_UNKNOWN;
			}
			break;
		}
		case SHARE_COMPLETE:{
			if(currentAction==ACTION_SHARE){
				this.sharedContent=null;
				this.sharedImagePath=null;
				currentCBListener.onSuccess();
				currentCBListener=null;
				currentAction=ACTION_UNKNOWN;
			}
			break;
		}
		case SHARE_EXCEPTION:{
			if(currentAction==ACTION_SHARE){
				this.sharedContent=null;
				this.sharedImagePath=null;
				String errorMessage=(String)msg.obj;
				currentCBListener.onFail(errorMessage);
				currentCBListener=null;
				currentAction=ACTION_UNKNOWN;
			}
			break;
		}
		// Follow messages mirror the share cases but clear followedUserName instead.
		case FOLLOW_CANCEL:{
			if(currentAction==ACTION_FOLLOW){
				this.followedUserName=null;
				currentCBListener.onFail("User cancel!");
				currentCBListener=null;
				currentAction=ACTION_UNKNOWN;
			}
			break;
		}
		case FOLLOW_COMPLETE:{
			if(currentAction==ACTION_FOLLOW){
				this.followedUserName=null;
				currentCBListener.onSuccess();
				currentCBListener=null;
				currentAction=ACTION_UNKNOWN;
			}
			break;
		}
		case FOLLOW_EXCEPTION:{
			if(currentAction==ACTION_FOLLOW){
				this.followedUserName=null;
				String errorMessage=(String)msg.obj;
				currentCBListener.onFail(errorMessage);
				currentCBListener=null;
				currentAction=ACTION_UNKNOWN;
			}
			break;
		}
		}

		// Runs for every message, including codes this switch does not handle.
		super.handleMessage(msg);
	}

	/**
	 * Persists the token as three string properties; the expiry is stored as the decimal text of
	 * getExpiresTime().
	 */
	protected void writeAccessToken(Oauth2AccessToken accessToken) {
		IStorageManager smgr=(IStorageManager) SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE");
		smgr.setProperty("weibo_uid", accessToken.getUid());
		smgr.setProperty("weibo_token", accessToken.getToken());
		smgr.setProperty("weibo_expires_in", Long.toString(accessToken.getExpiresTime()));
	}

	/**
	 * The uid property decides whether a token exists at all; when uid is present, token and
	 * expiry are read from storage and assumed to be there too.
	 */
	protected Oauth2AccessToken readAccessToken() {
		IStorageManager smgr=(IStorageManager) SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE");
		String uid=smgr.getProperty("weibo_uid");
		Oauth2AccessToken result;
		if(uid==null) result=null;
		else{
			String atoken=smgr.getProperty("weibo_token");
			String expires=smgr.getProperty("weibo_expires_in");
			// Long.parseLong throws NumberFormatException if the stored expiry is missing or not
			// numeric.
			long expiresTime=Long.parseLong(expires);
			result=new Oauth2AccessToken();
			result.setExpiresTime(expiresTime);
			result.setUid(uid);
			result.setToken(atoken);

		}

		return result;
	}

	/**
	 * Sets uid and token to null and writes the expiry as "0", so that later parsing still finds a
	 * number.
	 */
	protected void clearAccessToken() {
		IStorageManager smgr=(IStorageManager) SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE");
		smgr.setProperty("weibo_uid", null);
		smgr.setProperty("weibo_token", null);
		smgr.setProperty("weibo_expires_in", Long.toString(0));
	}

	/**
	 * Authorization runs in a separate activity and its result comes back only as an AUTHORIZE_*
	 * message, so callers must record currentAction before calling this.
	 */
	private void authorize() {
		Context androidContext =(Context) getContext().getRawContext();

		// SSO through the installed Weibo app, otherwise web authorization
		if(this.getWeiboAPI().isWeiboAppInstalled()){
			Intent intent=new Intent(androidContext,WeiboSSOAct.class);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the raw context is not an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
			androidContext.startActivity(intent);
		}else{
			Intent intent=new Intent(androidContext,WeiboWebAct.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
			androidContext.startActivity(intent);
		}


	}



	@Override
	protected void onCreate() {
		// Tells the initialization listener, if one is set, that the service is ready as soon as
		// it is created.
		OnStatusChangeListener initListener=this.getInitializtionListener();
		if(initListener!=null)
			initListener.onReady(this);
	}

	@Override
	public void onResp(String data) {
		
	}

}
