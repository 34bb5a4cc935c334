/*
 * Connects the app's social and payment service interfaces to the WeChat SDK: it shares text,
 * images or web pages, sends payment requests, checks whether WeChat is installed and can open it.
 * getWXAPI lazily builds the single SDK client and loads the app id, and every other WeChat call
 * goes through it. share and pay send a request and keep a callback in a field, and the later
 * onResp or onPayResp call reports the result to it. handleMessage runs a separate state machine
 * keyed on currentAction, with Weibo token storage for the follow flow. Because pending callbacks
 * live in fields, only one share and one payment can be tracked at a time.
 */
package com.hp.smartmobile.service.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.WeiboUtil;
import com.hp.smartmobile.domain.ServiceInfo;
import com.hp.smartmobile.service.IPayService;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.ISocialService;
import com.hp.smartmobile.service.IStorageManager;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.SocialService;
import com.hp.smartmobile.utils.ImageUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import weixin.WeixinPayService;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * The service keeps mutable per-request state in fields, so callers should not start overlapping
 * shares; a second successful share replaces the listener of the first.
 */
public class TencentWeiXinService extends SmartMobileService implements ISocialService, IPayService,
		SocialService, WeixinPayService {
	
	private final static int ACTION_UNKNOWN =0;
	private final static int ACTION_BIND =1;
	private final static int ACTION_SHARE =2;
	private final static int ACTION_FOLLOW =3;
	
	/**
	 * Message codes read by handleMessage from msg.what; the three groups (authorize, share,
	 * follow) each have cancel, complete and exception outcomes.
	 */
	public final static int AUTHORIZE_CANCEL =1;
	public final static int AUTHORIZE_COMPLETE =2;
	public final static int AUTHORIZE_EXCEPTION =3;
	public final static int SHARE_CANCEL =4;
	public final static int SHARE_COMPLETE =5;
	public final static int SHARE_EXCEPTION =6;
	public final static int FOLLOW_CANCEL =7;
	public final static int FOLLOW_COMPLETE =8;
	public final static int FOLLOW_EXCEPTION =9;
	
	  /**
	   * Thumbnails are scaled to a square of this many pixels per side, whatever the source aspect
	   * ratio.
	   */
	  private static final int THUMB_SIZE = 150;
	  
	  private IWXAPI api;
	  
	/**
	 * Static and empty until the first getWXAPI call, so any code that reads it must run after
	 * getWXAPI.
	 */
	private static String APP_ID ="";
	
	/**
	 * Selects which branch of handleMessage reacts to an incoming message; it returns to
	 * ACTION_UNKNOWN once an outcome has been delivered.
	 */
	private int currentAction = ACTION_UNKNOWN;
	
	private ISocialService.CallbackListener currentCBListener;
	private String sharedContent;
	private String sharedImagePath;
	private String followedUserName;
	
	private Logger logger = Logger.getLogger("TencentWeiXinService");
	
	/**
	 * Key of the status entry in the map that checkApp hands to its listener; its value is one of
	 * the three codes below.
	 */
	private String WX_STATUS ="wx_status";
	
	private final int WX_UNINSTALL = 1001;
	private final int WX_UNSUPPORT_PAY = 1002;
	private final int WX_SUPPORT_PAY = 1003;
	private final String TAG = "TencentWeiXinService";
	
	public TencentWeiXinService(IContextable context) {
		super(context);
	}

	@Override
	protected void onCreate() {
		// No asynchronous setup is needed, so readiness is reported as soon as the service is
		// created.
		OnStatusChangeListener listener = getInitializtionListener();
		if(listener != null) {
			listener.onReady(this);
		}
	}
	
	
	protected IWXAPI getWXAPI() {
		// Built on the first call only, so later calls reuse the same client and the app id read
		// then.
		if(api == null) {
			IResourceManager resMgr = (IResourceManager)SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
			ServiceInfo serviceInfo = resMgr.getServiceInfo();
			APP_ID = serviceInfo.getTencentWeiXinAppId();
			Context context = (Context)this.getContext().getRawContext();
			// The third argument turns off the SDK's signature check for this client.
			api = WXAPIFactory.createWXAPI(context,APP_ID,false);
		}
		return api;
	}
	
	@Override
	public void bind(ISocialService.CallbackListener listener) {
		//registe weixin
		getWXAPI().registerApp(APP_ID);
	    listener.onSuccess();
	}

	@Override
	public void unbind(ISocialService.CallbackListener listener) {
		getWXAPI().unregisterApp();
	    listener.onSuccess();
	}

	@Override
	public void share(String content, String imagePath, ISocialService.CallbackListener listener) {
	}
	
	@Override
	public void share(String content, String imagePath,JSONObject opts,ISocialService.CallbackListener listener) {
		// Registration also loads APP_ID and the client, which the image and web-page branches
		// below depend on when they use the api field directly.
		boolean registered =  getWXAPI().registerApp(APP_ID);
        if(!registered)
        {
        	listener.onFail("regist error");
        	return;
        }
        
        // optInt returns 0 for a missing key, so an absent sendType falls through to the
        // plain-text branch; 2 selects image and 3 selects web page.
        Integer sendType = opts.optInt("sendType");
        Integer scene = opts.optInt("scene");

        String url =opts.optString("url");
        String title =opts.optString("title");
        
		if(sendType != null && sendType == 2){   //图片分享
			String path = imagePath;
	        File file = new File(path);
	    	// An image share needs the file itself, so a missing file fails at once and no request
	    	// is sent.
	    	if (!file.exists()) {
	    		listener.onFail("image not exist");
	    	 	return;
	    	} 

			WXImageObject imgObj = new WXImageObject();
		    imgObj.setImagePath(path);

		    WXMediaMessage msg = new WXMediaMessage();
		    msg.mediaObject = imgObj;
		    msg.description = content;
		    msg.title = title;
		    
		    Bitmap bmp = BitmapFactory.decodeFile(path);
		    // The full image is decoded, scaled to the thumbnail size, then recycled right away so
		    // only the small bitmap stays in memory.
		    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		    bmp.recycle();
		    msg.thumbData = ImageUtil.bmpToByteArray(thumbBmp, true); 
		    
		    SendMessageToWX.Req req = new SendMessageToWX.Req();
		    req.transaction = buildTransaction("img");
		    req.message = msg;
		    
		    // Only the session scene is passed on as is; any other value, including a missing key,
		    // sends to the timeline.
		    if(scene != null && scene == SendMessageToWX.Req.WXSceneSession){
		    	req.scene = SendMessageToWX.Req.WXSceneSession;
		    }else{
		    	req.scene = SendMessageToWX.Req.WXSceneTimeline;
		    }
		    	
			// api is set here because getWXAPI() ran at the top of this method.
			Boolean sent =  api.sendReq(req);
		    if(!sent)
		    {
		    	listener.onFail("share unSuccess");
		    	return;
		    }
	    	
		}else if(sendType != null && sendType == 3){  //网页分享
	        WXWebpageObject webpage = new WXWebpageObject();
	        webpage.webpageUrl = url;
	        WXMediaMessage msg = new WXMediaMessage(webpage);
	        msg.description = content;
	        msg.title=title;
	        
	        String path = imagePath;
	        File file = new File(path);
	    	// For a web page the thumbnail is optional: when the image file is missing the page is
	    	// still shared, just without thumbData.
	    	if (file.exists()) {
	    		Bitmap bmp = BitmapFactory.decodeFile(imagePath);
	    		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
	    		bmp.recycle();
	    		msg.thumbData = ImageUtil.bmpToByteArray(thumbBmp, true);
	    	}
	        

	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        req.transaction = buildTransaction("webpage");
	        req.message = msg;
	        
	        if(scene != null && scene == SendMessageToWX.Req.WXSceneSession){
		    	req.scene = SendMessageToWX.Req.WXSceneSession;
		    }else{
		    	req.scene = SendMessageToWX.Req.WXSceneTimeline;
		    }
        
			Boolean sent =  api.sendReq(req);
			if(!sent)
		    {
		    	listener.onFail("share unSuccess");
		    	return;
		    }
		}else{   //文本分享
			// Text shares reuse the content as both the text object and the message description.
			String text =content;
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = text;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text");
			req.message = msg;
			
			if(scene != null && scene == SendMessageToWX.Req.WXSceneSession){
		    	req.scene = SendMessageToWX.Req.WXSceneSession;
		    }else{
		    	req.scene = SendMessageToWX.Req.WXSceneTimeline;
		    }
		     
			Boolean sent =  getWXAPI().sendReq(req);
			if(!sent)
		    {
		    	listener.onFail("share unSuccess");
		    	return;
		    }
		}

		// The listener is kept only after a request was sent; every failure path above has already
		// reported and returned, so onResp only ever answers a share that reached WeChat.
		currentCBListener = listener;
	}
	
	private void share(String content, String imagePath, ISocialService.CallbackListener listener, Oauth2AccessToken accessToken) {
	}
	
	@Override
	public boolean isBound() {
		return true;
	}
	
	@Override
	public void follow(String name, ISocialService.CallbackListener listener) {
	    listener.onSuccess();
	}
	
	/**
	 * Follows on Weibo with a valid token; without one it saves the name and starts authorization,
	 * and the AUTHORIZE_COMPLETE message calls this method again with the new token. The listener
	 * is stored after the request starts, and a null listener keeps the one already stored, which
	 * is how the re-entry from handleMessage works.
	 */
	private void follow(String name, ISocialService.CallbackListener listener, Oauth2AccessToken accessToken) {
		currentAction = ACTION_FOLLOW;
		Context context = (Context)this.getContext().getRawContext();
		if(accessToken != null && accessToken.isSessionValid()) {
			WeiboUtil.createFriend(context, name, accessToken, new RequestListener() {
				@Override
				public void onComplete(String response) {
					// Each outcome reports once, then clears the listener, the saved name and the
					// action so the next request starts clean.
					currentCBListener.onSuccess();
					currentCBListener = null;
					followedUserName = null;
					currentAction = ACTION_UNKNOWN;
				}
				
				@Override
				public void onComplete4binary(ByteArrayOutputStream responseOS) {
					currentCBListener.onSuccess();
					currentCBListener = null;
					followedUserName = null;
					currentAction = ACTION_UNKNOWN;
				}
				
				@Override
				public void onIOException(IOException ioe) {
					currentCBListener.onFail("network error!");
					logger.debug(ioe);
					currentCBListener = null;
					followedUserName = null;
					currentAction = ACTION_UNKNOWN;
				}
				
				@Override
				public void onError(WeiboException e) {
					currentCBListener.onFail("weibo exception!");
					logger.debug(e);
					currentCBListener = null;
					followedUserName = null;
					currentAction = ACTION_UNKNOWN;
				}
			});
		} else {
			// no valid token yet: remember the target and authorize first
			followedUserName = name;
			authorize();
		}
		if(listener != null) {
			this.currentCBListener = listener;
		}
	}
	
	@Override
	protected void handleMessage(Message msg) {
		// Every case acts only when currentAction matches its group and otherwise ignores the
		// message, so late or stray messages cannot reach a listener meant for another action.
		switch(msg.what) {
			case AUTHORIZE_CANCEL:
				if(currentAction == ACTION_BIND) {
					currentCBListener.onFail("User cancel!");
					currentCBListener = null;
					currentAction = ACTION_UNKNOWN;
				} else if(currentAction == ACTION_SHARE) {
					sharedContent = null;
					sharedImagePath = null;
					currentCBListener.onFail("User cancel!");
					currentCBListener = null;
					currentAction = ACTION_UNKNOWN;
				} else if(currentAction == ACTION_FOLLOW) {
					followedUserName = null;
					currentCBListener.onFail("User cancel!");
					currentCBListener = null;
					currentAction = ACTION_UNKNOWN;
				}
				break;
			case AUTHORIZE_COMPLETE: {
				// The authorize result arrives as a Bundle; an invalid session is reported as a
				// failure that includes the bundle's "code" value.
				Bundle bundle = (Bundle)msg.obj;
				Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
				if(token.isSessionValid()) {
					if(currentAction == ACTION_BIND) {
						this.writeAccessToken(token);
						currentCBListener.onSuccess();
						currentCBListener = null;
						currentAction = ACTION_UNKNOWN;
					} else if(currentAction == ACTION_SHARE) {
						// On a valid token the saved share or follow is replayed with a null
						// listener, so the stored currentCBListener stays in place to receive the
						// final outcome.
						this.share(sharedContent, sharedImagePath, null, token);
					} else if(currentAction == ACTION_FOLLOW) {
						this.follow(followedUserName, null, token);
					}
				} else {
					String code = bundle.getString("code");
					if(currentAction == ACTION_BIND || currentAction == ACTION_SHARE || currentAction == ACTION_FOLLOW) {
						sharedContent = null;
						sharedImagePath = null;
						followedUserName = null;
						currentCBListener.onFail("Authorize fail:" + code);
						currentCBListener = null;
						currentAction = ACTION_UNKNOWN;
					}
				}
				break;
			}
			case AUTHORIZE_EXCEPTION: {
				if(currentAction == ACTION_BIND || currentAction == ACTION_SHARE || currentAction == ACTION_FOLLOW) {
					sharedContent = null;
					sharedImagePath = null;
					followedUserName = null;
					// Exception messages carry the error text in msg.obj as a String.
					String error = (String)msg.obj;
					currentCBListener.onFail(error);
					currentCBListener = null;
					currentAction = ACTION_UNKNOWN;
				}
				break;
			}
			case SHARE_CANCEL:
				if(currentAction == ACTION_SHARE) {
					sharedContent = null;
					sharedImagePath = null;
					currentCBListener.onFail("User cancel!");
					currentCBListener = null;
					currentAction = ACTION_UNKNOWN;
				}
				break;
			case SHARE_COMPLETE:
				if(currentAction == ACTION_SHARE) {
					sharedContent = null;
					sharedImagePath = null;
					currentCBListener.onSuccess();
					currentCBListener = null;
					currentAction = ACTION_UNKNOWN;
				}
				break;
			case SHARE_EXCEPTION: {
				if(currentAction == ACTION_SHARE) {
					sharedContent = null;
					sharedImagePath = null;
					String error = (String)msg.obj;
					currentCBListener.onFail(error);
					currentCBListener = null;
					currentAction = ACTION_UNKNOWN;
				}
				break;
			}
			case FOLLOW_CANCEL:
				if(currentAction == ACTION_FOLLOW) {
					followedUserName = null;
					currentCBListener.onFail("User cancel!");
					currentCBListener = null;
					currentAction = ACTION_UNKNOWN;
				}
				break;
			case FOLLOW_COMPLETE:
				if(currentAction == ACTION_FOLLOW) {
					followedUserName = null;
					currentCBListener.onSuccess();
					currentCBListener = null;
					currentAction = ACTION_UNKNOWN;
				}
				break;
			case FOLLOW_EXCEPTION: {
				if(currentAction == ACTION_FOLLOW) {
					followedUserName = null;
					String error = (String)msg.obj;
					currentCBListener.onFail(error);
					currentCBListener = null;
					currentAction = ACTION_UNKNOWN;
				}
				break;
			}
			default:
				break;
		}
		// The base class still sees every message after this service has handled it.
		super.handleMessage(msg);
	}
	
    /**
     * Saves the Weibo token as three storage properties; readAccessToken rebuilds it from the same
     * keys.
     */
    protected void writeAccessToken(Oauth2AccessToken token) {
        IStorageManager smgr = (IStorageManager)SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE");
        smgr.setProperty("weibo_uid", token.getUid());
        smgr.setProperty("weibo_token", token.getToken());
        smgr.setProperty("weibo_expires_in", Long.toString(token.getExpiresTime()));
    }
    
    protected Oauth2AccessToken readAccessToken() {
    	Oauth2AccessToken token;
    	IStorageManager smgr = (IStorageManager)SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE");
    	String uid = smgr.getProperty("weibo_uid");
    	// A missing uid means no token was saved, and null is returned.
    	if(uid == null) {
    		token = null;
    	} else {
	    	String atoken = smgr.getProperty("weibo_token");
	    	String expires = smgr.getProperty("weibo_expires_in");
	    	// Long.parseLong throws NumberFormatException if the uid exists but the expiry
	    	// property is missing or not numeric.
	    	long expiresTime = Long.parseLong(expires);
	    	token = new Oauth2AccessToken();
	    	token.setExpiresTime(expiresTime);
	    	token.setUid(uid);
	    	token.setToken(atoken);
    	}
    	return token;
    }
    
    protected void clearAccessToken() {
        IStorageManager smgr = (IStorageManager)SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE");
        smgr.setProperty("weibo_uid", null);
        smgr.setProperty("weibo_token", null);
        // The expiry is written as "0" rather than null, so it still parses as a number.
        smgr.setProperty("weibo_expires_in", Long.toString(0));
    }
    
    private void authorize() {

    }

	/**
	 * Makes a request tag such as "img" followed by the current millisecond count, so requests of
	 * the same type sent at different moments get different tags.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	@Override
	public void onResp(String result)
	{
		if(currentCBListener != null){
			// The result code arrives as a string; Integer.valueOf throws NumberFormatException on
			// anything non-numeric. 0 is success, -2 is a user cancel, and -4 or any other code is
			// a failure.
			switch (Integer.valueOf(result)) {
			case 0:
				currentCBListener.onSuccess();
				break;
			case -2:
				currentCBListener.onFail("取消分享");
				break;
			case -4:
				currentCBListener.onFail("分享失败");
				break;
			default:
				currentCBListener.onFail("分享失败");
				break;
			}
			// Cleared after one answer, so a repeated response for the same share is ignored.
			currentCBListener = null;
		}
		
	}

	/**
	 * Holds the receiver of the final payment outcome, which onPayResp reports later; it is
	 * separate from the listener that only learns whether the request was sent.
	 */
	private IPayService.CallbackListener payCallback;
	@Override
	public void pay(String url,IPayService.CallbackListener listener,IPayService.CallbackListener payCallback)
	{
		// Saved before the try block, so even a request that fails to send replaces the previous
		// payment's callback.
		this.payCallback = payCallback;
		try {
			// Must run before APP_ID is read into payReq, because this call is what loads the id.
			IWXAPI wxPay = getWXAPI();
			
			// The url argument is a JSON string holding "payId" and "encryptedInfo", and the
			// latter is itself JSON text; getString throws for a missing key, which the catch
			// below turns into onFail with the exception message.
			JSONObject jsonData = new JSONObject(url);
			
			String payId = jsonData.getString("payId");
			
			String encryptedInfo = jsonData.getString("encryptedInfo");

			if(encryptedInfo !=null && !"".equals(encryptedInfo)  && encryptedInfo.length() > 0)
			{
				JSONObject encryptedJson = new JSONObject(encryptedInfo);				
				PayReq payReq = new PayReq();
				payReq.appId = APP_ID;
				payReq.partnerId = encryptedJson.getString("partnerId");
				payReq.prepayId = payId;
				// The package value is a fixed literal; the partner id, nonce, timestamp and
				// signature come from encryptedInfo, and payId becomes the prepay id.
				payReq.packageValue = "Sign=WXPay";
				payReq.nonceStr = encryptedJson.getString("nonceStr");
				payReq.timeStamp = encryptedJson.getString("timeStamp");
				payReq.sign = encryptedJson.getString("sign");
				
		    	if(!wxPay.sendReq(payReq)){
		    		Logger.getLogger("TencentWeiXinService").debug("Failed to register app or faled to send pay request to wechat!");
		    		listener.onFail("Failed to register app or faled to send pay request to wechat!");
		    		return;
		    	} 
		    	
			}
			else
			{
				listener.onFail("No pay info to send to wechat pay!");
				return;
			}
		} catch (Exception e) {
			listener.onFail(e.getMessage());
			return;
		}
		// Success here only means WeChat accepted the request; the payment outcome arrives later
		// through onPayResp.
		listener.onSuccess("success to send requet to wechat pay");
	}
	
	@Override
	public void onPayResp(String status) {
		if(payCallback != null) {
			// Status "0" is success and every other code goes to onFail with the raw status;
			// Integer.parseInt throws on non-numeric input. The callback is not cleared, so
			// repeated responses reach the same receiver.
			switch (Integer.parseInt(status)) {
			case 0:
				payCallback.onSuccess(status);  
				break;

			default:
				payCallback.onFail(status);
				break;
			}
		}
	}

	@Override
	public void checkApp(IPayService.CallbackListener listener) {
		IWXAPI wxPay = getWXAPI();
		Map<String,Object> info = new HashMap<String,Object>();
		boolean result = false;
		// Checks run in order: not installed gives 1001, installed but without API support gives
		// 1002, and only a fully supported install gives 1003 and takes the success path.
		if(!wxPay.isWXAppInstalled()){
			info.put(WX_STATUS, WX_UNINSTALL);
		}else if(!wxPay.isWXAppSupportAPI()){
			info.put(WX_STATUS, WX_UNSUPPORT_PAY);
		}else{
			info.put(WX_STATUS, WX_SUPPORT_PAY);
			result = true;
		}
		if(result){
			listener.onSuccess(info);
		}else{
			listener.onFail(info);
		}
	}

	@Override
	public void startApp() {
		getWXAPI().openWXApp();
	}
}
