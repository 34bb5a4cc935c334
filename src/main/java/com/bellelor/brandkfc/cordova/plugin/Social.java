/*
 * Connects JavaScript calls from a Cordova web view to per-site social services for bind, unbind,
 * bound checks, login and sharing, and returns lists of the sites each feature offers. execute
 * sends each action to one handler. The handler reads the first argument as an options object and
 * branches on its "site" value. For most sites it calls the service at once with a per-site
 * callback object; most QQ and Tencent Weibo work is instead queued as a runnable on Cordova's
 * thread pool. Replies use the envelope {content, message, result} built by resultOK and
 * resultERROR. QQ bind and login first register this plugin for activity results, so the QQ
 * service can finish its flow in onActivityResult.
 */
package com.bellelor.brandkfc.cordova.plugin;

import android.app.Activity;
import android.content.Intent;

import com.hp.smartmobile.IServiceLocator;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ClientResult;
import com.hp.smartmobile.service.ISocialService;
import com.hp.smartmobile.service.SocialService;

import weixin.WeixinPayService;
import qq.QqService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for social-site actions. The action name is matched case-insensitively. The
 * "site" option then picks a service from the shared service locator by its registered name.
 */
public class Social extends CordovaPlugin {

    /**
     * The CMD_ values are compared with the action ignoring case, so "ISBOUND" also reaches
     * isBound.
     */
    public static final String CMD_BIND = "bind";
    public static final String CMD_UNBIND = "unbind";
    
    public static final String CMD_IS_BOUND = "isBound";

    public static final String CMD_SHARE_TO = "shareTo";
    
    public static final String CMD_FOLLOW = "follow";
    
    public static final String CMD_LOGIN = "login";
    
    public static final String CMD_AVAILABLELOGINSIT = "availableLoginSite";
    

    public static final String CMD_AVAILABLEBINDSITE = "availableBindSite";
    

    public static final String CMD_AVAILABLESHARESITE = "availableShareSite";
    

    public static final String CMD_AVAILABLESITE = "availableSite";

    /**
     * SNS_ values are compared with the "site" option ignoring case, and the same strings make up
     * the available-site lists.
     */
    public static final String SNS_SINA = "sina";
    public static final String SNS_TENCENT_QWEIBO = "qweibo";
    /**
     * bind, unbind, isBound and login take "wechat". Sharing takes wechat.session or wechat.moment
     * instead, so a share with "wechat" matches no branch.
     */
    public static final String SNS_TENCENT_WEICHAT = "wechat";

    public static final String SNS_TENCENT_WEICHAT_SESSION = "wechat.session";
    public static final String SNS_TENCENT_WEICHAT_MOMENT = "wechat.moment";
    public static final String SNS_TENCENT_QQ = "qq";
    public static final String SNS_TENCENT_QZONE = "qzone";
    public static final String SNS_DOUBAN = "douban";
    public static final String SNS_RENREN = "renren";

    private CallbackContext mCallbackContext;

    /**
     * Each recognised action returns true at once. The real answer arrives later through
     * callbackContext, from a service callback or a pool task. Unknown actions go to the base
     * CordovaPlugin, and its return value is passed back.
     */
    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        if (CMD_BIND.equalsIgnoreCase(action)) {
            doBind(args, callbackContext);
        } else if (CMD_UNBIND.equalsIgnoreCase(action)) {
            doUnBind(args, callbackContext);
        } else if (CMD_IS_BOUND.equalsIgnoreCase(action)) {
            isBound(args, callbackContext);
        } else if (CMD_SHARE_TO.equalsIgnoreCase(action)) {
            doShareTo(args, callbackContext);
        } else if (CMD_FOLLOW.equalsIgnoreCase(action)) {
            doFollow(args, callbackContext);
        } else if (CMD_LOGIN.equalsIgnoreCase(action)) {
            doLogin(args, callbackContext);
        } else if (CMD_AVAILABLELOGINSIT.equalsIgnoreCase(action)) {
            availableLoginSite(args, callbackContext);
        } else if (CMD_AVAILABLEBINDSITE.equalsIgnoreCase(action)) {
            availableBindSite(args, callbackContext);
        } else if (CMD_AVAILABLESHARESITE.equalsIgnoreCase(action)) {
            availableShareSite(args, callbackContext);
        } else if (CMD_AVAILABLESITE.equalsIgnoreCase(action)) {
            availableSite(args, callbackContext);
        } else {
            result = super.execute(action, args, callbackContext);
        }
        return result;
    }
    
    /**
     * Results arrive here because QQ-family bind and QQ login call
     * setActivityResultCallback(this). Each result, whatever its request code, goes to
     * QqService.handleActivityResult before the base class sees it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        QqService qqService = (QqService) SmartMobile.singleton().getServiceLocator().lookupService("TENCENT_QQ_SERVICE");
        qqService.handleActivityResult();
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void doFollow(JSONArray args, CallbackContext callbackContext){
        
    }

    /**
     * args[0] must be an object with "site", or a JSONException follows. "content" and "imagePath"
     * are read with optString, so a missing one does not throw.
     */
    private void doShareTo(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject options = args.getJSONObject(0);
            String site = options.getString("site");
            String content = options.optString("content");
            String imagePath = options.optString("imagePath");
            // The locator is fetched once here and handed to the runnables, which look up their
            // service later on a pool thread.
            IServiceLocator sc = SmartMobile.singleton().getServiceLocator();
            // weibo site share:
            if (SNS_SINA.equalsIgnoreCase(site)) {
                // get sina service and to do share.
                SocialService sinaService = (SocialService) sc.lookupService("SINA_WEIBO_SERVICE");
                if (sinaService != null) {
                    // The third argument is the scene number passed to the service; Sina uses 1.
                    sinaService.share(content, imagePath,
                            1,
                            cordova.getActivity(),
                            options, new SinaShareCallback(this, callbackContext));
                }
            } else if (SNS_TENCENT_QWEIBO.equalsIgnoreCase(site)) {
                // create share runnable.
                cordova.getThreadPool().execute(new QweiboShareRunnable(this, sc, content, imagePath, options, callbackContext));
            // weixin site share. 1: weixin share
            } else if (SNS_TENCENT_WEICHAT_SESSION.equalsIgnoreCase(site)) {
                // get weixin service
                SocialService weixinService = (SocialService) sc.lookupService("TENCENT_WEIXIN_SERVICE");
                if (weixinService != null) {
                    // Session and moment both use TENCENT_WEIXIN_SERVICE and differ only in scene:
                    // 0 here, 1 in the moment branch.
                    weixinService.share(content, imagePath,
                            0,
                            cordova.getActivity(),
                            options, new WechatSessionShareCallback(this, callbackContext));
                }
            // weixin site share. 2: moment share
            } else if (SNS_TENCENT_WEICHAT_MOMENT.equalsIgnoreCase(site)) {
                // get weixin service
                SocialService weixinService = (SocialService) sc.lookupService("TENCENT_WEIXIN_SERVICE");
                if (weixinService != null) {
                    weixinService.share(content, imagePath,
                            1,
                            cordova.getActivity(),
                            options, new WechatMomentShareCallback(this, callbackContext));
                }
            } else if (SNS_TENCENT_QQ.equalsIgnoreCase(site)) {
                // create runnable to do qq share job.
                cordova.getThreadPool().execute(new QqShareRunnable(this, sc, content, imagePath, options, callbackContext));
            } else if (SNS_TENCENT_QZONE.equalsIgnoreCase(site)) {
                // create runnable to do qzone share job.
                cordova.getThreadPool().execute(new QzoneShareRunnable(this, sc, content, imagePath, options, callbackContext));
            } else if (SNS_RENREN.equalsIgnoreCase(site)) {
                // get renren service
                SocialService renrenService = (SocialService) sc.lookupService("RENREN_SERVICE");
                if (renrenService != null) {
                    // Renren and Douban share with scene 1, like Sina.
                    renrenService.share(content, imagePath,
                            1,
                            cordova.getActivity(),
                            options, new RenrenShareCallback(this, callbackContext));
                }
            } else if (SNS_DOUBAN.equalsIgnoreCase(site)) {
                SocialService doubanService = (SocialService) sc.lookupService("DOUBAN_SERVICE");
                if (doubanService != null) {
                    doubanService.share(content, imagePath,
                            1,
                            cordova.getActivity(),
                            options, new DoubanShareCallback(this, callbackContext));
                }
            }

        } catch (JSONException e) {
            // Reached when args[0] is not an object or has no "site". The reply has this status
            // and no body.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    /**
     * The QQ and Qzone branch answers at once from whether the QQ app is installed, not from a
     * stored binding. Other sites leave the check to their service, using a BoundCallback
     * subclass.
     */
    private void isBound(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject options = args.getJSONObject(0);
            String site = options.getString("site");
            IServiceLocator sc = SmartMobile.singleton().getServiceLocator();

            if (SNS_SINA.equalsIgnoreCase(site)) {
                SocialService sinaService = (SocialService) sc.lookupService("SINA_WEIBO_SERVICE");
                if (sinaService != null) {
                    sinaService.isBound(new SinaIsBoundCallback(this,
                            callbackContext), cordova.getActivity(), options);
                }
            } else if (SNS_TENCENT_WEICHAT.equalsIgnoreCase(site)) {
                SocialService weixinService = (SocialService) sc.lookupService("TENCENT_WEIXIN_SERVICE");
                if (weixinService != null) {
                    weixinService.isBound(new WechatIsBoundCallback(this,
                            callbackContext), cordova.getActivity(), options);
                }
            } else if (SNS_TENCENT_QQ.equalsIgnoreCase(site) || SNS_TENCENT_QZONE.equalsIgnoreCase(site)) {
                // Both outcomes use Status.OK, and the boolean in the ClientResult carries the
                // answer. For example, a missing app gives OK with false and message "error".
                if(((QqService) sc.lookupService("TENCENT_QQ_SERVICE")).isAppInstalled(cordova.getActivity())){
                    JSONObject json = ClientResult.generateClientResult(0, true, "success").toJSONObject();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
                } else {
                    JSONObject json = ClientResult.generateClientResult(0, false, "error").toJSONObject();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
                }

            } else if (SNS_TENCENT_QWEIBO.equalsIgnoreCase(site)) {
                // Tencent Weibo's bound check calls its service directly, while its bind, unbind,
                // login and share run on the thread pool.
                SocialService qweiboService = (SocialService) sc.lookupService("TENCENT_WEIBO_SERVICE");
                if (qweiboService != null) {
                    qweiboService.isBound(new QweiboIsBoundCallback(this,
                            callbackContext), cordova.getActivity(), options);
                }

            } else if (SNS_RENREN.equalsIgnoreCase(site)) {
                SocialService renrenService = (SocialService) sc.lookupService("RENREN_SERVICE");
                if (renrenService != null) {
                    renrenService.isBound(new RenrenIsBoundCallback(this, callbackContext), cordova.getActivity(), options);
                }
            } else if (SNS_DOUBAN.equalsIgnoreCase(site)) {
                SocialService doubanService = (SocialService) sc.lookupService("DOUBAN_SERVICE");
                if (doubanService != null) {
                    doubanService.isBound(new DoubanIsBoundCallback(this, callbackContext), cordova.getActivity(), options);
                }
            }

        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    /**
     * Sina, WeChat, Renren and Douban unbind get only options, no activity. The QQ and Tencent
     * Weibo runnables pass options the same way.
     */
    private void doUnBind(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject options = args.getJSONObject(0);
            String site = options.getString("site");
            IServiceLocator sc = SmartMobile.singleton().getServiceLocator();

            if (SNS_SINA.equalsIgnoreCase(site)) {
                SocialService sinaService = (SocialService) sc.lookupService("SINA_WEIBO_SERVICE");
                if (sinaService != null) {
                    sinaService.unbind(new SinaUnbindCallback(this,
                            callbackContext), options);
                }
            } else if (SNS_TENCENT_WEICHAT.equalsIgnoreCase(site)) {
                SocialService weixinService = (SocialService) sc.lookupService("TENCENT_WEIXIN_SERVICE");
                if (weixinService != null) {
                    weixinService.unbind(new WechatUnbindCallback(this,
                            callbackContext), options);
                }
            } else if (SNS_TENCENT_QQ.equalsIgnoreCase(site) || SNS_TENCENT_QZONE.equalsIgnoreCase(site)) {
                // QQ and Qzone share one QQ service, so unbinding either site goes through the
                // same service.
                cordova.getThreadPool().execute(new QqUnbindRunnable(this, sc, options, callbackContext));
            } else if (SNS_TENCENT_QWEIBO.equalsIgnoreCase(site)) {
                cordova.getThreadPool().execute(new QweiboUnbindRunnable(this, sc, options, callbackContext));
            } else if (SNS_RENREN.equalsIgnoreCase(site)) {
                SocialService renrenService = (SocialService) sc.lookupService("RENREN_SERVICE");
                if (renrenService != null) {
                    renrenService.unbind(new RenrenUnbindCallback(this, callbackContext), options);
                }
            } else if (SNS_DOUBAN.equalsIgnoreCase(site)) {
                SocialService doubanService = (SocialService) sc.lookupService("DOUBAN_SERVICE");
                if (doubanService != null) {
                    doubanService.unbind(new DoubanUnbindCallback(this, callbackContext), options);
                }
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    /**
     * options is parsed here only to read "site"; none of the bind calls receive it.
     */
    private void doBind(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject options = args.getJSONObject(0);
            String site = options.getString("site");
            IServiceLocator sc = SmartMobile.singleton().getServiceLocator();

            if (SNS_SINA.equalsIgnoreCase(site)) {
                SocialService sinaService = (SocialService) sc.lookupService("SINA_WEIBO_SERVICE");
                if (sinaService != null) {
                    sinaService.bind(new SinaBindCallback(this, callbackContext),
                            cordova.getActivity());
                }
            } else if (SNS_TENCENT_WEICHAT.equalsIgnoreCase(site)) {
                SocialService weixinService = (SocialService) sc.lookupService("TENCENT_WEIXIN_SERVICE");
                if (weixinService != null) {
                    weixinService.bind(new WechatBindCallback(this, callbackContext),
                            cordova.getActivity());
                }
            } else if (SNS_TENCENT_QQ.equalsIgnoreCase(site) || SNS_TENCENT_QZONE.equalsIgnoreCase(site)) {
                // Registered before the task is queued, so the activity the QQ service opens
                // returns its result to this plugin's onActivityResult. Qzone takes this path too.
                cordova.setActivityResultCallback(this);
                cordova.getThreadPool().execute(new QqBindRunnable(this, sc, callbackContext));
            } else if (SNS_TENCENT_QWEIBO.equalsIgnoreCase(site)) {
                // Tencent Weibo bind does not register for activity results, so its flow never
                // reaches onActivityResult.
                cordova.getThreadPool().execute(new QweiboBindRunnable(this, sc, callbackContext));
            } else if (SNS_RENREN.equalsIgnoreCase(site)) {
                SocialService renrenService = (SocialService) sc.lookupService("RENREN_SERVICE");
                if (renrenService != null) {
                    renrenService.bind(new RenrenBindCallback(this, callbackContext), cordova.getActivity());
                }
            } else if (SNS_DOUBAN.equalsIgnoreCase(site)) {
                SocialService doubanService = (SocialService) sc.lookupService("DOUBAN_SERVICE");
                if (doubanService != null) {
                    doubanService.bind(new DoubanBindCallback(this, callbackContext), cordova.getActivity());
                }
            }

        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }
    
    /**
     * Unlike doBind, this has no Qzone branch, so only "qq" reaches the QQ login. Each login call
     * receives the full options object.
     */
    private void doLogin(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject options = args.getJSONObject(0);
            String site = options.getString("site");
            IServiceLocator sc = SmartMobile.singleton().getServiceLocator();

            if (SNS_SINA.equalsIgnoreCase(site)) {
                SocialService sinaService = (SocialService) sc.lookupService("SINA_WEIBO_SERVICE");
                if (sinaService != null) {
                    sinaService.login(new SinaLoginCallback(this, callbackContext), cordova.getActivity(), options);
                }
            } else if (SNS_TENCENT_QWEIBO.equalsIgnoreCase(site)) {
                cordova.getThreadPool().execute(new QweiboLoginRunnable(this, sc, options, callbackContext));
            } else if (SNS_TENCENT_WEICHAT.equalsIgnoreCase(site)) {
                SocialService weixinService = (SocialService) sc.lookupService("TENCENT_WEIXIN_SERVICE");
                if (weixinService != null) {
                    weixinService.login(new WechatLoginCallback(this, callbackContext), cordova.getActivity(), options);
                }
            } else if (SNS_TENCENT_QQ.equalsIgnoreCase(site)) {
                // As in doBind, the QQ login needs its activity result forwarded to QqService, so
                // registration comes before the pool task.
                cordova.setActivityResultCallback(this);
                cordova.getThreadPool().execute(new QqLoginRunnable(this, sc, options, callbackContext));
            } else if (SNS_RENREN.equalsIgnoreCase(site)) {
                SocialService renrenService = (SocialService) sc.lookupService("RENREN_SERVICE");
                if (renrenService != null) {
                    renrenService.login(new RenrenLoginCallback(this, callbackContext), cordova.getActivity(), options);
                }
            } else if (SNS_DOUBAN.equalsIgnoreCase(site)) {
                SocialService doubanService = (SocialService) sc.lookupService("DOUBAN_SERVICE");
                if (doubanService != null) {
                    doubanService.login(new DoubanLoginCallback(this, callbackContext), cordova.getActivity(), options);
                }
            }

        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }
    
    /**
     * QQ and Qzone are listed only when the QQ app is installed, and WeChat only when the WeChat
     * app is; Sina, Douban, Renren and Tencent Weibo always appear. Example: no QQ app but WeChat
     * installed gives ["sina","wechat","douban","renren","qweibo"].
     */
    private void availableSite(JSONArray args, CallbackContext callbackContext){
        
    	IServiceLocator sc = SmartMobile.singleton().getServiceLocator();
    	JSONObject result = new JSONObject();
    	try {
	    	JSONArray content = new JSONArray();
	    	QqService qqService = (QqService) sc.lookupService("TENCENT_QQ_SERVICE");
	    	// This handler casts the WeChat lookup to WeixinPayService to call isAppInstalled; the
	    	// other handlers cast the same lookup to SocialService.
	    	WeixinPayService weixinService = (WeixinPayService) sc.lookupService("TENCENT_WEIXIN_SERVICE");
	        if (qqService.isAppInstalled(cordova.getActivity())) {
	        	content.put(SNS_TENCENT_QQ);
	        	content.put(SNS_TENCENT_QZONE);
	        }
	        content.put(SNS_SINA);
	        if (weixinService.isAppInstalled(cordova.getActivity())) {
	        	content.put(SNS_TENCENT_WEICHAT);
	        }
	        content.put(SNS_DOUBAN);
	        content.put(SNS_RENREN);
	        content.put(SNS_TENCENT_QWEIBO);
	        // Same envelope as resultOK, except that content is an array of site names.
	        result.put("content", content);
            result.put("message", "");
            result.put("result", 0);
	    } catch (JSONException e) {
	        // The reply is resultERROR's envelope with message "error" and result -1. The early
	        // return stops the OK reply below from also being sent.
	        resultERROR(callbackContext, "error");
	        e.printStackTrace();
	        return;
	    }
    	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }
    
    /**
     * A fixed list with no install checks. Qzone is absent, matching doLogin, which has no Qzone
     * branch.
     */
    private void availableLoginSite(JSONArray args, CallbackContext callbackContext){
        
        JSONObject result = new JSONObject();
        try {
            JSONArray content = new JSONArray();
            content.put(SNS_TENCENT_QQ);
            content.put(SNS_SINA);
            content.put(SNS_TENCENT_WEICHAT);
            content.put(SNS_DOUBAN);
            content.put(SNS_RENREN);
            content.put(SNS_TENCENT_QWEIBO);
            result.put("content", content);
            result.put("message", "");
            result.put("result", 0);
        } catch (JSONException e) {
            resultERROR(callbackContext, "error");
            e.printStackTrace();
            return;
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }
    
    /**
     * A fixed list with no install checks. Qzone is listed because doBind sends it down the QQ
     * path.
     */
    private void availableBindSite(JSONArray args, CallbackContext callbackContext){
        
        JSONObject result = new JSONObject();
        try {
            JSONArray content = new JSONArray();
            content.put(SNS_TENCENT_QQ);
            content.put(SNS_SINA);
            content.put(SNS_TENCENT_WEICHAT);
            content.put(SNS_TENCENT_QZONE);
            content.put(SNS_TENCENT_QWEIBO);
            content.put(SNS_DOUBAN);
            content.put(SNS_RENREN);
            result.put("content", content);
            result.put("message", "");
            result.put("result", 0);
        } catch (JSONException e) {
            resultERROR(callbackContext, "error");
            e.printStackTrace();
            return;
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }
    
    /**
     * WeChat appears as its two share targets, the names doShareTo accepts, rather than as
     * "wechat".
     */
    private void availableShareSite(JSONArray args, CallbackContext callbackContext){
        
        JSONObject result = new JSONObject();
        try {
            JSONArray content = new JSONArray();
            content.put(SNS_TENCENT_QQ);
            content.put(SNS_SINA);
            content.put(SNS_TENCENT_WEICHAT_SESSION);
            content.put(SNS_TENCENT_WEICHAT_MOMENT);
            content.put(SNS_TENCENT_QZONE);
            content.put(SNS_TENCENT_QWEIBO);
            content.put(SNS_DOUBAN);
            content.put(SNS_RENREN);
            result.put("content", content);
            result.put("message", "");
            result.put("result", 0);
        } catch (JSONException e) {
            resultERROR(callbackContext, "error");
            e.printStackTrace();
            return;
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }
    
    /**
     * A null callbackContext makes this do nothing, so no reply is sent.
     */
    private void resultOK(CallbackContext callbackContext){
        if (null != callbackContext) {
            JSONObject result = new JSONObject();
            try {
                JSONObject content = new JSONObject();
                result.put("content", content);
                result.put("message", "");
                result.put("result", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        }
    }
    
    /**
     * The same envelope as resultOK, but with Status.ERROR and result -1. message is whatever the
     * caller passes, such as a site's failure text or "X is not registered".
     */
    private void resultERROR(CallbackContext callbackContext, String message) {
        if (null != callbackContext) {
            JSONObject result = new JSONObject();
            try {
                JSONObject content = new JSONObject();
                result.put("content", content);
                result.put("message", message);
                result.put("result", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result));
        }
    }

    /** A site's answer: OK {content:{}, message:"", result:0}, or ERROR with its message and -1. */
    static class SiteCallback implements ISocialService.CallbackListener {
        /**
         * The outer plugin is kept so these static nested callbacks can reach its private reply
         * helpers.
         */
        final Social plugin;
        final CallbackContext callbackContext;

        SiteCallback(Social plugin, CallbackContext callbackContext) {
            this.plugin = plugin;
            this.callbackContext = callbackContext;
        }

        /**
         * onSuccess carries no data, so JavaScript learns only that the site call succeeded.
         */
        @Override
        public void onSuccess() {
            plugin.resultOK(callbackContext);
        }

        @Override
        public void onFail(String error) {
            plugin.resultERROR(callbackContext, error);
        }
    }

    /** Whether a site is bound, answered as the QQ branch of isBound answers it. */
    static class BoundCallback implements ISocialService.CallbackListener {
        final CallbackContext callbackContext;

        /**
         * The plugin argument keeps the constructor shape the same as SiteCallback's but is not
         * stored; replies go straight to callbackContext.
         */
        BoundCallback(Social plugin, CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public void onSuccess() {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                    ClientResult.generateClientResult(0, true, "success").toJSONObject()));
        }

        /**
         * The site's error text is dropped; only the false flag reaches JavaScript, still with OK
         * status.
         */
        @Override
        public void onFail(String error) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                    ClientResult.generateClientResult(0, false, "error").toJSONObject()));
        }
    }

    /**
     * Per-site subclasses like this add no behaviour; they only give each site and action its own
     * named type.
     */
    static class SinaBindCallback extends SiteCallback {
        SinaBindCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class SinaUnbindCallback extends SiteCallback {
        SinaUnbindCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class SinaLoginCallback extends SiteCallback {
        SinaLoginCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    /**
     * Bound-check subclasses extend BoundCallback, so they report through the true/false flag
     * rather than through OK or ERROR status.
     */
    static class SinaIsBoundCallback extends BoundCallback {
        SinaIsBoundCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class WechatBindCallback extends SiteCallback {
        WechatBindCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class WechatUnbindCallback extends SiteCallback {
        WechatUnbindCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class WechatLoginCallback extends SiteCallback {
        WechatLoginCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class WechatIsBoundCallback extends BoundCallback {
        WechatIsBoundCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class RenrenBindCallback extends SiteCallback {
        RenrenBindCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class RenrenUnbindCallback extends SiteCallback {
        RenrenUnbindCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class RenrenLoginCallback extends SiteCallback {
        RenrenLoginCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class RenrenIsBoundCallback extends BoundCallback {
        RenrenIsBoundCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class DoubanBindCallback extends SiteCallback {
        DoubanBindCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class DoubanUnbindCallback extends SiteCallback {
        DoubanUnbindCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class DoubanLoginCallback extends SiteCallback {
        DoubanLoginCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class DoubanIsBoundCallback extends BoundCallback {
        DoubanIsBoundCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    /**
     * Used by the direct Tencent Weibo branch of isBound; that site's other actions reply through
     * SiteRunnable's plain SiteCallback.
     */
    static class QweiboIsBoundCallback extends BoundCallback {
        QweiboIsBoundCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    /**
     * Share callbacks reply exactly as the bind and login ones do.
     */
    static class SinaShareCallback extends SiteCallback {
        SinaShareCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class WechatSessionShareCallback extends SiteCallback {
        WechatSessionShareCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class WechatMomentShareCallback extends SiteCallback {
        WechatMomentShareCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class RenrenShareCallback extends SiteCallback {
        RenrenShareCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    static class DoubanShareCallback extends SiteCallback {
        DoubanShareCallback(Social plugin, CallbackContext callbackContext) {
            super(plugin, callbackContext);
        }
    }

    /** A call of the QQ or Tencent Weibo service, on the thread pool: their SDKs block. */
    abstract static class SiteRunnable implements Runnable {
        final Social plugin;
        final IServiceLocator sc;
        final String serviceName;
        final CallbackContext callbackContext;

        SiteRunnable(Social plugin, IServiceLocator sc, String serviceName, CallbackContext callbackContext) {
            this.plugin = plugin;
            this.sc = sc;
            this.serviceName = serviceName;
            this.callbackContext = callbackContext;
        }

        /**
         * The service is looked up on the pool thread when the task runs. A missing registration
         * gives an ERROR reply, such as "TENCENT_QQ_SERVICE is not registered". Otherwise the
         * subclass's call runs with a plain SiteCallback.
         */
        @Override
        public void run() {
            SocialService service = (SocialService) sc.lookupService(serviceName);
            if (service == null) {
                plugin.resultERROR(callbackContext, serviceName + " is not registered");
            } else {
                // plugin.cordova is read here on the pool thread, so the activity is the one
                // current at run time, not at queueing time.
                call(service, plugin.cordova.getActivity(), new SiteCallback(plugin, callbackContext));
            }
        }

        /**
         * Each subclass fills this with one SocialService call. The service's use of the listener
         * is the only way this task's answer reaches JavaScript.
         */
        abstract void call(SocialService service, Activity activity, ISocialService.CallbackListener listener);
    }

    /**
     * Serves both "qq" and "qzone" bind requests.
     */
    static class QqBindRunnable extends SiteRunnable {
        QqBindRunnable(Social plugin, IServiceLocator sc, CallbackContext callbackContext) {
            super(plugin, sc, "TENCENT_QQ_SERVICE", callbackContext);
        }

        @Override
        void call(SocialService service, Activity activity, ISocialService.CallbackListener listener) {
            // bind receives no options, the same as the direct bind branches.
            service.bind(listener, activity);
        }
    }

    static class QweiboBindRunnable extends SiteRunnable {
        QweiboBindRunnable(Social plugin, IServiceLocator sc, CallbackContext callbackContext) {
            super(plugin, sc, "TENCENT_WEIBO_SERVICE", callbackContext);
        }

        @Override
        void call(SocialService service, Activity activity, ISocialService.CallbackListener listener) {
            service.bind(listener, activity);
        }
    }

    /**
     * Used for both "qq" and "qzone" unbind.
     */
    static class QqUnbindRunnable extends SiteRunnable {
        private final JSONObject options;

        QqUnbindRunnable(Social plugin, IServiceLocator sc, JSONObject options, CallbackContext callbackContext) {
            super(plugin, sc, "TENCENT_QQ_SERVICE", callbackContext);
            this.options = options;
        }

        @Override
        void call(SocialService service, Activity activity, ISocialService.CallbackListener listener) {
            service.unbind(listener, options);
        }
    }

    static class QqLoginRunnable extends SiteRunnable {
        private final JSONObject options;

        QqLoginRunnable(Social plugin, IServiceLocator sc, JSONObject options, CallbackContext callbackContext) {
            super(plugin, sc, "TENCENT_QQ_SERVICE", callbackContext);
            this.options = options;
        }

        @Override
        void call(SocialService service, Activity activity, ISocialService.CallbackListener listener) {
            // login receives the full options object from JavaScript.
            service.login(listener, activity, options);
        }
    }

    static class QweiboUnbindRunnable extends SiteRunnable {
        private final JSONObject options;

        QweiboUnbindRunnable(Social plugin, IServiceLocator sc, JSONObject options, CallbackContext callbackContext) {
            super(plugin, sc, "TENCENT_WEIBO_SERVICE", callbackContext);
            this.options = options;
        }

        @Override
        void call(SocialService service, Activity activity, ISocialService.CallbackListener listener) {
            service.unbind(listener, options);
        }
    }

    static class QweiboLoginRunnable extends SiteRunnable {
        private final JSONObject options;

        QweiboLoginRunnable(Social plugin, IServiceLocator sc, JSONObject options, CallbackContext callbackContext) {
            super(plugin, sc, "TENCENT_WEIBO_SERVICE", callbackContext);
            this.options = options;
        }

        @Override
        void call(SocialService service, Activity activity, ISocialService.CallbackListener listener) {
            service.login(listener, activity, options);
        }
    }

    /** A share to QQ (scene 0), Qzone (1) or Tencent Weibo (1). */
    static class ShareRunnable extends SiteRunnable {
        private final String content;
        private final String imagePath;
        private final int scene;
        private final JSONObject options;

        /**
         * serviceName is passed through, so one class serves both the QQ and Tencent Weibo
         * services.
         */
        ShareRunnable(Social plugin, IServiceLocator sc, String serviceName, String content, String imagePath,
                int scene, JSONObject options, CallbackContext callbackContext) {
            super(plugin, sc, serviceName, callbackContext);
            this.content = content;
            this.imagePath = imagePath;
            this.scene = scene;
            this.options = options;
        }

        @Override
        void call(SocialService service, Activity activity, ISocialService.CallbackListener listener) {
            // The argument order matches the direct share calls in doShareTo, with the listener
            // last.
            service.share(content, imagePath, scene, activity, options, listener);
        }
    }

    static class QqShareRunnable extends ShareRunnable {
        QqShareRunnable(Social plugin, IServiceLocator sc, String content, String imagePath, JSONObject options,
                CallbackContext callbackContext) {
            // QQ uses scene 0. Qzone, below, reuses TENCENT_QQ_SERVICE with scene 1, so the scene
            // alone tells the two apart.
            super(plugin, sc, "TENCENT_QQ_SERVICE", content, imagePath, 0, options, callbackContext);
        }
    }

    static class QzoneShareRunnable extends ShareRunnable {
        QzoneShareRunnable(Social plugin, IServiceLocator sc, String content, String imagePath, JSONObject options,
                CallbackContext callbackContext) {
            super(plugin, sc, "TENCENT_QQ_SERVICE", content, imagePath, 1, options, callbackContext);
        }
    }

    static class QweiboShareRunnable extends ShareRunnable {
        QweiboShareRunnable(Social plugin, IServiceLocator sc, String content, String imagePath, JSONObject options,
                CallbackContext callbackContext) {
            // Tencent Weibo uses its own service with scene 1.
            super(plugin, sc, "TENCENT_WEIBO_SERVICE", content, imagePath, 1, options, callbackContext);
        }
    }
}
