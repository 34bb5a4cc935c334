/*
 * Gives JavaScript basic facts about the running app and a way to signal that it is ready. execute
 * sends getAppInfo to doGetAppInfo and setAppReady to doSetAppReady. doGetAppInfo collects its
 * fields through private getters. Each getter takes the current mobilet id from AppProps and,
 * where it needs more than the id, fetches the app record again from the service registered as
 * APP_SERVICE. Both commands answer through a ClientResult with code 0. No state is kept between
 * calls.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.ClientResult;
import com.hp.smartmobile.service.IAppManager;
import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.MainActivity;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AppInfo extends CordovaPlugin {
    public static final String COMMAND_GET_APP_INFO  = "getAppInfo";
    public static final String COMMAND_SET_APP_READY = "setAppReady";
	
	public AppInfo() {
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// getAppInfo is matched ignoring case, while setAppReady on the next branch must match
		// exactly; any other action falls through to the CordovaPlugin default.
		if (COMMAND_GET_APP_INFO.equalsIgnoreCase(action)) {
			return doGetAppInfo(args, callbackContext);
		} else if (COMMAND_SET_APP_READY.equals(action)) {
		    return doSetAppReady(args, callbackContext);
		} else {
			return super.execute(action, args, callbackContext);
		}
	}
	
	/**
	 * Builds an eight-entry map from the getters, wraps it in a ClientResult with code 0 and sends
	 * it as OK. Each getter does its own service lookup, so one request queries the app service
	 * seven times. The args array is not read.
	 */
	private boolean doGetAppInfo(JSONArray args, CallbackContext callbackContext) throws JSONException {
	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("id", getId());
	    params.put("label", getLabel());
	    params.put("version", getVersion());
	    params.put("description", getDescription());
	    params.put("minVersion", getMinVersion());
	    params.put("containerVer", getContainerVer());
	    params.put("minContainerVer", getMinContainerVer());
	    params.put("sourceRoot", getSourceRoot());
	    
        ClientResult result = null;
        result = ClientResult.generateClientResult(cordova.getActivity(), 0, params);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toJSONObject()));
        
        return true;
    }
	
	/**
	 * The cast requires the host activity to be MainActivity. appReady runs before the OK reply,
	 * which carries code 0 and no payload.
	 */
	private boolean doSetAppReady(JSONArray args, CallbackContext callbackContext) {
        MainActivity act = (MainActivity) this.cordova.getActivity();
        act.appReady();
        
        ClientResult result = null;
        result = ClientResult.generateClientResult(cordova.getActivity(), 0, null);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toJSONObject()));

        return true;
	}
	
	/**
	 * Returns the path of the app record found for the current mobilet id, sent to JS as
	 * sourceRoot.
	 */
	private String getSourceRoot(){
	    String id = AppProps.singleton().getMobiletId();
	    IAppManager appMgr = (IAppManager)SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
	    App app = appMgr.getApp(id);
	    return app.getPath();
	}
	
	private String getId(){
        return AppProps.singleton().getMobiletId();
	}
	
	private String getLabel(){
        String id = AppProps.singleton().getMobiletId();
        IAppManager appMgr = (IAppManager)SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
        App app = appMgr.getApp(id);
        return app.getLabel();
	}
	
	private String getVersion(){
        String id = AppProps.singleton().getMobiletId();
        IAppManager appMgr = (IAppManager)SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
        App app = appMgr.getApp(id);
        return app.getVersion();
	}
	
	private String getDescription(){
        String id = AppProps.singleton().getMobiletId();
        IAppManager appMgr = (IAppManager)SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
        App app = appMgr.getApp(id);
        return app.getDescription();
	}
	
	/**
	 * optString yields an empty string when the extension JSON lacks the key. So a missing
	 * minVersion, containerVersion or minContainerVersion reaches JS as an empty string rather
	 * than null.
	 */
	private String getMinVersion(){
        String id = AppProps.singleton().getMobiletId();
        IAppManager appMgr = (IAppManager)SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
        App app = appMgr.getApp(id);
        return app.getJsonExtends().optString("minVersion");
	}
	
	private String getContainerVer(){
        String id = AppProps.singleton().getMobiletId();
        IAppManager appMgr = (IAppManager)SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
        App app = appMgr.getApp(id);
        return app.getJsonExtends().optString("containerVersion");
	}
	
    private String getMinContainerVer(){
        String id = AppProps.singleton().getMobiletId();
        IAppManager appMgr = (IAppManager)SmartMobile.singleton().getServiceLocator().lookupService("APP_SERVICE");
        App app = appMgr.getApp(id);
        return app.getJsonExtends().optString("minContainerVersion");
    }
}
