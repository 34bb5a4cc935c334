/*
 * Shares text and an image through the installed Sina Weibo client and reports the result to the
 * SINA_WEIBO_SERVICE service. onCreate reads the "share_content" and "share_image" extras and then
 * takes one of three paths: it reports a missing client and finishes, handles a client reply when
 * the activity is recreated, or starts a share. shareWeibo picks a multi-part or single-part
 * request by the client's API level. The client's answer comes back through onNewIntent or
 * onCreate into onResponse, which posts a Message and finishes.
 */
package com.hp.smartmobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.hp.smartmobile.BitmapUtil;
import com.hp.smartmobile.IServiceLocator;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ServiceInfo;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.impl.SinaWeiboService;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.io.IOException;

public class WeiboShareAct extends Activity implements IWeiboHandler.Response {

    private IWeiboShareAPI  weiboAPI;
    
    /**
     * Used as both the target width and height when scaling the shared image.
     */
    private static final int THUMB_SIZE = 150;
    
    private String content;
    
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IServiceLocator sLocator = SmartMobile.singleton().getServiceLocator();
        IResourceManager resMgr = (IResourceManager) sLocator.lookupService("RESOURCE_SERVICE");
        ServiceInfo serviceInfo = resMgr.getServiceInfo();

        // 初始化SinaWeiboAPI，第二个参数为微博应用申请的App key
        weiboAPI = WeiboShareSDK.createWeiboAPI(this, serviceInfo.getSinaWeiboAppKey());
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
        	content = bundle.getString("share_content");
        	imagePath = bundle.getString("share_image");
        }
        // Without the client nothing can be sent, so the failure is reported at once with a fixed
        // message.
        if(!weiboAPI.isWeiboAppInstalled()){
            SmartMobileService service = (SmartMobileService) sLocator.lookupService("SINA_WEIBO_SERVICE");
            if(service!=null){
            	Message msg = Message.obtain();
            	msg.what = SinaWeiboService.SHARE_EXCEPTION;
            	msg.obj="No weibo client";
            	service.sendMessage(msg);
            }
            finish();
    	}else if (savedInstanceState != null) {
            weiboAPI.handleWeiboResponse(getIntent(), this);
        }else{
            shareWeibo(content,imagePath);
        }
        
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 接收微博客户端返回的数据
        weiboAPI.handleWeiboResponse(intent,this);
    }

    /**
     * 第三方应用发送请求消息到微博，唤起微博分享界面。
     */
 
    private void sendMultiMessage(String text,String imagePath) {
        
        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();  
        // Both parts are filled, but getImageObj returns null when the image cannot be loaded,
        // which leaves only the text.
        weiboMessage.textObject = getTextObj(text);
        weiboMessage.imageObject = getImageObj(imagePath);
        
        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        
        // 3. 发送请求消息到微博，唤起微博分享界面
        weiboAPI.sendRequest(request);
    }

    /**
     * For clients below the multi-message level, which take one media object: an image is sent
     * when a path is given, otherwise the text; when both are empty, the text object set first
     * stays.
     */
    private void sendSingleMessage(String text,String imagePath) {
        
        // 1. 初始化微博的分享消息
        WeiboMessage weiboMessage = new WeiboMessage();
        weiboMessage.mediaObject = getTextObj(text);
        if(imagePath!=null&&imagePath.length()>0){
        	weiboMessage.mediaObject = getImageObj(imagePath);
        }else if(text!=null&&text.length()>0){
        	weiboMessage.mediaObject = getTextObj(text);
        }
        
        
        // 2. 初始化从第三方到微博的消息请求
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        
        // 3. 发送请求消息到微博，唤起微博分享界面
        weiboAPI.sendRequest(request);
    }

    private TextObject getTextObj(String text) {
        TextObject textObject = new TextObject();
        textObject.text = text;
        return textObject;
    }

    private ImageObject getImageObj(String imagePath) {
        ImageObject imageObject = new ImageObject();
        
        try {
			// An IOException while loading yields a null object rather than an error, so the share
			// goes on without the image.
			Bitmap bitmap = BitmapUtil.getScaledBitmap(imagePath, THUMB_SIZE, THUMB_SIZE, this);
			imageObject.setImageObject(bitmap);
		} catch (IOException e) {
			imageObject = null;
		}

        return imageObject;
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        IServiceLocator sLocator = SmartMobile.singleton().getServiceLocator();
    	SmartMobileService service = (SmartMobileService) sLocator.lookupService("SINA_WEIBO_SERVICE");
        // Codes 0, 1 and 2 map to complete, cancel and exception (with the SDK's message); any
        // other code posts nothing, and the activity finishes in every case.
        switch (baseResp.errCode) {
        case 0:
        	if(service!=null){
        		Message msg = Message.obtain();
        		msg.what = SinaWeiboService.SHARE_COMPLETE;
        		service.sendMessage(msg);
        	}
            break;
        case 1:
        	if(service!=null){
        		Message msg = Message.obtain();
        		msg.what = SinaWeiboService.SHARE_CANCEL;
        		service.sendMessage(msg);
        	}
            break;
        case 2:
        	if(service!=null){
        		Message msg = Message.obtain();
        		msg.what = SinaWeiboService.SHARE_EXCEPTION;
        		msg.obj = baseResp.errMsg;
        		service.sendMessage(msg);
        	}
            break;
        }
        finish();
    }
    
    private void shareWeibo(String content, String image){
        // 注册应用后，按微博客户端支持的 API 版本选择分享方式
        weiboAPI.registerApp();
        // When the client reports no supported API, no request is sent; at level 10351 or above,
        // text and image go together in one multi-part message.
        if (weiboAPI.isWeiboAppSupportAPI()) {
            int supportApi = weiboAPI.getWeiboAppSupportAPI();
            if (supportApi >= 10351) {
                sendMultiMessage(content, image);
            } else {
            	sendSingleMessage(content, image);
            }
        }
    }
}
