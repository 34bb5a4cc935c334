/*
 * Bridges JavaScript calls from a Cordova web view to native social-network services for three
 * sites. execute matches the action name case-insensitively and hands the raw argument array to
 * one of five handlers. Each handler reads an options object from the first argument and picks a
 * site by its "site" key. It then looks up the matching ISocialService through the SmartMobile
 * singleton's service locator. Outcomes reach JavaScript through callbackContext, mostly from
 * listener callbacks that wrap a code (0 for success, -1 for failure) and any error text in a
 * ClientResult JSON object; isBound alone replies synchronously.
 */
package com.hp.smartmobile.cordova.plugin;

import com.hp.smartmobile.IServiceLocator;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ClientResult;
import com.hp.smartmobile.service.ISocialService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class declares no instance fields, so every handler works only on its own locals plus the
 * inherited cordova interface, which supplies the activity and the thread pool.
 */
public class Social extends CordovaPlugin {
	/**
	 * These are the values accepted in the "site" option, and handlers compare them with
	 * equalsIgnoreCase, so "Sina" or "QQWB" also match. Each maps to a fixed locator name: sina to
	 * SINA_WEIBO_SERVICE, qqwb to TENCENT_WEIBO_SERVICE, weixin to TENCENT_WEIXIN_SERVICE.
	 */
	public static final String SNS_SINA = "sina";
	public static final String SNS_TENCENT_WEIBO = "qqwb";
	public static final String SNS_TENCENT_WEIXIN = "weixin";
	/**
	 * These are the action names sent from JavaScript, and execute also compares them without
	 * regard to case.
	 */
	public static final String CMD_BIND = "bind";
	public static final String CMD_UNBIND = "unbind";
	public static final String CMD_IS_BOUND = "isBound";
	public static final String CMD_SHARE_TO = "shareTo";
	public static final String CMD_FOLLOW = "follow";
	
	
	/**
	 * Returns true for any of the five known actions as soon as the handler returns, whether or
	 * not a result was sent, because results arrive later through callbackContext. Any other
	 * action goes to the CordovaPlugin implementation, whose return value becomes this method's
	 * result.
	 */
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		boolean result = true;
		// bind
		if(CMD_BIND.equalsIgnoreCase(action)){
			doBind(args, callbackContext);
		}
		// unbind
		else if(CMD_UNBIND.equalsIgnoreCase(action)){
			doUnBind(args, callbackContext);
		}
		// isBound
		else if(CMD_IS_BOUND.equalsIgnoreCase(action)){
			isBound(args, callbackContext);
		}
		// shareTo
		else if(CMD_SHARE_TO.equalsIgnoreCase(action)){
			doShareTo(args, callbackContext);
		}
		// follow
		else if(CMD_FOLLOW.equalsIgnoreCase(action)){
			doFollow(args, callbackContext);
		}
		else{
			result = super.execute(action, args, callbackContext);
		}
		return result;
	}
	/*
	 * follow
	 * args[options]
	 * 	site: sina | qqwb | weixin
	 * 	userId: id of the user to follow
	 */
	public void doFollow(JSONArray args,final CallbackContext callbackContext){
		try {
			// Throws JSONException when args is empty or its first element is not an object; the
			// catch at the end turns that into a JSON_EXCEPTION result.
			JSONObject opts = args.getJSONObject(0);
			// getString throws when the key is missing, so both site and userId are required here.
			String type = opts.getString("site");
			String userId = opts.getString("userId");
            ISocialService service ;
			// The locator is fetched from the singleton on every call. A site matching none of the
			// three branches, or a lookup returning null, falls through without sending any
			// result, so the JavaScript callback gets no reply.
			IServiceLocator sLocator = SmartMobile.singleton().getServiceLocator();
			// follow: sina
			if(SNS_SINA.equalsIgnoreCase(type)){
				service = (ISocialService) sLocator.lookupService("SINA_WEIBO_SERVICE");
                if(service != null){
                	// Both outcomes are sent with Status.OK, so JavaScript lands in its success
                	// callback either way and must read the code inside the ClientResult: 0 here,
                	// or -1 with the error text in onFail.
                	service.follow(userId, new ISocialService.CallbackListener(){
                		public void onSuccess() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(), 0 ,null).toJSONObject()));
						}
						
						public void onFail(String error) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),-1,error).toJSONObject()));
						}
                	});
                }
			}
			// follow: qqwb
			else if(SNS_TENCENT_WEIBO.equalsIgnoreCase(type)){
				service = (ISocialService) sLocator.lookupService("TENCENT_WEIBO_SERVICE");
                if(service != null){
                	service.follow(userId, new ISocialService.CallbackListener(){
                		public void onSuccess() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(), 0 ,null).toJSONObject()));
						}
						
						public void onFail(String error) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),-1,error).toJSONObject()));
						}
                	});
                }
			}
			// follow: weixin
			else if(SNS_TENCENT_WEIXIN.equalsIgnoreCase(type)){
				service = (ISocialService) sLocator.lookupService("TENCENT_WEIXIN_SERVICE");
                if(service != null){
                	service.follow(userId, new ISocialService.CallbackListener(){
                		public void onSuccess() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(), 0 ,null).toJSONObject()));
						}
						
						public void onFail(String error) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),-1,error).toJSONObject()));
						}
                	});
                }
			}
		} catch (JSONException e) {
			// Parsing happens before any service call, so this reply is sent synchronously, and no
			// listener has been registered for this request.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}

	/*
	 * shareTo
	 * args[options]
	 * 	site: sina | qqwb | weixin
	 * 	content: shared content
	 * 	imagePath: path of the shared image
	 */
	public void doShareTo(JSONArray args,final CallbackContext callbackContext){
		try {
			JSONObject opts = args.getJSONObject(0);
			String stype = opts.getString("site");
			// content and imagePath use optString, so unlike site they may be absent without
			// raising JSONException.
			final String content = opts.optString("content");
			final String imagePath = opts.optString("imagePath");
			IServiceLocator sLocator = SmartMobile.singleton().getServiceLocator(); 
			final ISocialService service; 
			/*
			 * shareTo: sina
			 */
			if(SNS_SINA.equalsIgnoreCase(stype)){
				service = (ISocialService) sLocator.lookupService("SINA_WEIBO_SERVICE");
				if(service != null){
					// Only the sina share is moved onto Cordova's thread pool, so execute returns
					// to the web view before service.share runs. service, content and imagePath
					// are final so that this Runnable can capture them.
					cordova.getThreadPool().execute(new Runnable(){
						public void run() {
							service.share(content, imagePath, new ISocialService.CallbackListener(){
								public void onSuccess() {
									callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
											ClientResult.generateClientResult(cordova.getActivity(),0,null).toJSONObject()));
								}
								
								// shareTo failures go through callbackContext.error, which reaches
								// the JavaScript error callback. In contrast, follow, unbind and
								// the qqwb and weixin bind failures report -1 under Status.OK.
								public void onFail(String error) {
									ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, error);
									callbackContext.error(result.toJSONObject());
								}
							});
						}
					});
				}
			}
			/*
			 * shareTo: qqwb
			 */
			else if(SNS_TENCENT_WEIBO.equalsIgnoreCase(stype)){
				service = (ISocialService) sLocator.lookupService("TENCENT_WEIBO_SERVICE");
				if(service != null){
					// The qqwb share is called directly on the thread that entered execute, with
					// no thread-pool hop.
					service.share(content, imagePath, new ISocialService.CallbackListener(){

						public void onSuccess() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),0,null).toJSONObject()));
						}

						public void onFail(String error) {
							ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, error);
							callbackContext.error(result.toJSONObject());
						}});
				}
			}
			/*
			 * shareTo:weixin
			 */
			else if(SNS_TENCENT_WEIXIN.equalsIgnoreCase(stype)){
				service = (ISocialService) sLocator.lookupService("TENCENT_WEIXIN_SERVICE");
				if(service != null){
					// weixin is the only site whose share also receives the whole options object,
					// so keys beyond site, content and imagePath are available to that service.
					service.share(content, imagePath, opts ,new ISocialService.CallbackListener(){

						public void onSuccess() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(), 0 , null).toJSONObject()));
						}

						public void onFail(String error) {
							ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, error);
							callbackContext.error(result.toJSONObject());
						}});
				}
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}
	/*
	 * isBound
	 * args[options]
	 * 	site: sina | qqwb | weixin
	 */
	public void isBound(JSONArray args,final CallbackContext callbackContext){
		// Replies synchronously: service.isBound() runs on the current thread and its value
		// becomes the third argument of a ClientResult with code 0. For example, site "QQWB" looks
		// up TENCENT_WEIBO_SERVICE and sends OK with a result built from 0 and that value.
		try {
			JSONObject opts = args.getJSONObject(0);
			String type = opts.getString("site");
			final ISocialService service;
			IServiceLocator sLocator = SmartMobile.singleton().getServiceLocator();
			if(SNS_SINA.equalsIgnoreCase(type)){
				
				service = (ISocialService) sLocator.lookupService("SINA_WEIBO_SERVICE");
				if(service != null){
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
							ClientResult.generateClientResult(cordova.getActivity(),0,service.isBound()).toJSONObject()));
				}
			}else if(SNS_TENCENT_WEIBO.equalsIgnoreCase(type)){
				service = (ISocialService) sLocator.lookupService("TENCENT_WEIBO_SERVICE");
				if(service != null){
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
							ClientResult.generateClientResult(cordova.getActivity(),0,service.isBound()).toJSONObject()));
				}
			}else if(SNS_TENCENT_WEIXIN.equalsIgnoreCase(type)){
				service = (ISocialService) sLocator.lookupService("TENCENT_WEIXIN_SERVICE");
				if(service != null){
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
							ClientResult.generateClientResult(cordova.getActivity(),0,service.isBound()).toJSONObject()));
				}
				
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}
	/*
	 * doUnBind
	 * args[options]
	 *  site: sina | qqwb | weixin
	 */
	public void doUnBind(JSONArray args,final CallbackContext callbackContext){
		// Only site is read, so an options object such as {"site":"weixin"} is enough. Missing
		// site or a non-object first argument ends in the JSON_EXCEPTION reply below.
		try {
			JSONObject opts = args.getJSONObject(0);
			String type = opts.getString("site");
			final ISocialService service; 
			IServiceLocator sLocator = SmartMobile.singleton().getServiceLocator(); 
			if(SNS_SINA.equalsIgnoreCase(type)){
				service = (ISocialService) sLocator.lookupService("SINA_WEIBO_SERVICE");
                if(service != null){
                	// The listener reports code 0 on success and -1 with the error text on
                	// failure, both under Status.OK, so callers tell them apart only by the code.
                	service.unbind(new ISocialService.CallbackListener(){

						public void onSuccess() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),0,null).toJSONObject()));							
						}

						public void onFail(String error) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),-1,error).toJSONObject()));
						}});
                }
			}else if(SNS_TENCENT_WEIBO.equalsIgnoreCase(type)){
				service = (ISocialService) sLocator.lookupService("TENCENT_WEIBO_SERVICE");
				if(service != null){
					service.unbind(new ISocialService.CallbackListener(){

						public void onSuccess() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),0,null).toJSONObject()));
						}

						public void onFail(String error) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),-1,error).toJSONObject()));
						}});
				}
			}else if(SNS_TENCENT_WEIXIN.equalsIgnoreCase(type)){
				service = (ISocialService) sLocator.lookupService("TENCENT_WEIXIN_SERVICE");
				if(service != null){
					service.unbind(new ISocialService.CallbackListener(){

						public void onSuccess() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),0,null).toJSONObject()));
						}

						public void onFail(String error) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),-1,error).toJSONObject()));
						}
					});
				}
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}
	
	/*
	 * bind
	 * args[options]
	 * 	site: sina | qqwb | weixin
	 */
	public void doBind(JSONArray args,final CallbackContext callbackContext){
		// Bind follows the same lookup and listener pattern as unbind, but its failure status
		// differs by site, as noted on the sina listener.
		try {
			JSONObject opts = args.getJSONObject(0);
			String type = opts.getString("site");
			final ISocialService service;
			IServiceLocator sLocator = SmartMobile.singleton().getServiceLocator(); 
			if(SNS_SINA.equalsIgnoreCase(type)){
				service = (ISocialService) sLocator.lookupService("SINA_WEIBO_SERVICE");
				if(service != null){
					service.bind(new ISocialService.CallbackListener(){

						public void onSuccess() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),0,null).toJSONObject()));
							
						}

						// For sina only, a bind failure is sent with Status.ERROR, so it reaches
						// the JavaScript error callback. The qqwb and weixin branches below send
						// bind failures with Status.OK and code -1.
						public void onFail(String error) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, 
									ClientResult.generateClientResult(cordova.getActivity(),-1,error).toJSONObject()));							
						}});
				}
			}
			else if(SNS_TENCENT_WEIBO.equalsIgnoreCase(type)){
				service = (ISocialService) sLocator.lookupService("TENCENT_WEIBO_SERVICE");
				if(service != null){
					service.bind(new ISocialService.CallbackListener(){
						public void onSuccess() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),0,null).toJSONObject()));
						}

						// Here a failure still arrives in the JavaScript success callback,
						// carrying code -1 and the error text.
						public void onFail(String error) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),-1,error).toJSONObject()));
							
						}
						});
				}
			}
			else if(SNS_TENCENT_WEIXIN.equalsIgnoreCase(type)){
				service = (ISocialService) sLocator.lookupService("TENCENT_WEIXIN_SERVICE");
				if(service != null){
					service.bind(new ISocialService.CallbackListener(){
						public void onSuccess() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),0,null).toJSONObject()));
						}
						public void onFail(String error) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									ClientResult.generateClientResult(cordova.getActivity(),-1,error).toJSONObject()));							
						}});
				}
			}
		} catch (JSONException e) {
			// Reached only when the options object, or its site key, cannot be read. In that case
			// no service has been looked up and no listener will fire later.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}

}
