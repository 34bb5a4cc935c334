/*
 * Answers a web call for the configured app's details. execute matches the action name without
 * regard to case and hands any other action to the base plugin. For getAppInfo, eight string
 * fields are gathered. Each getter fetches the app afresh through the APP_SERVICE lookup, using
 * the id from AppProps. The map is wrapped in a ClientResult with code 0 and sent back as an OK
 * result.
 */
package com.bellelor.brandkfc.cordova.plugin;

import com.bellelor.kfcmos3.AppProps;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ClientResult;
import com.hp.smartmobile.service.AppService;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that returns metadata for the app configured in AppProps.
 */
public class AppInfo extends CordovaPlugin {

	public static final String COMMAND_GET_APP_INFO = "getAppInfo";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Example: "GETAPPINFO" also matches.
		return COMMAND_GET_APP_INFO.equalsIgnoreCase(action) ? doGetAppInfo(
				args, callbackContext) : super.execute(action, args,
				callbackContext);
	}

	private boolean doGetAppInfo(JSONArray args,
			CallbackContext callbackContext) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", getId());
		map.put("label", getLabel());
		map.put("version", getVersion());
		map.put("description", getDescription());
		map.put("minVersion", getMinVersion());
		map.put("containerVer", getContainerVer());
		map.put("minContainerVer", getMinContainerVer());
		map.put("sourceRoot", getSourceRoot());

		// Code 0 marks success, and this path always answers with OK.
		ClientResult res = ClientResult.generateClientResult(
				cordova.getActivity(), 0, map);
		Status status = Status.OK;
		PluginResult result = new PluginResult(status, res.toJSONObject());

		callbackContext.sendPluginResult(result);
		// Returning true tells Cordova the action was handled.
		return true;
	}

	private String getSourceRoot() {
		AppProps config = AppProps.singleton();
		String appId = config.getMobiletId();
		AppService appService = (AppService) SmartMobile.singleton().getServiceLocator()
				.lookupService("APP_SERVICE");
		return appService.getApp(appId).getPath();
	}

	private String getId() {
		AppProps config = AppProps.singleton();
		// The id comes straight from AppProps, without a service lookup.
		return config.getMobiletId();
	}

	private String getLabel() {
		AppProps config = AppProps.singleton();
		String appId = config.getMobiletId();
		AppService appService = (AppService) SmartMobile.singleton().getServiceLocator()
				.lookupService("APP_SERVICE");
		return appService.getApp(appId).getLabel();
	}

	private String getVersion() {
		AppProps config = AppProps.singleton();
		String appId = config.getMobiletId();
		AppService appService = (AppService) SmartMobile.singleton().getServiceLocator()
				.lookupService("APP_SERVICE");
		return appService.getApp(appId).getVersion();
	}

	private String getDescription() {
		AppProps config = AppProps.singleton();
		String appId = config.getMobiletId();
		AppService appService = (AppService) SmartMobile.singleton().getServiceLocator()
				.lookupService("APP_SERVICE");
		return appService.getApp(appId).getDescription();
	}

	private String getMinVersion() {
		AppProps config = AppProps.singleton();
		String appId = config.getMobiletId();
		AppService appService = (AppService) SmartMobile.singleton().getServiceLocator()
				.lookupService("APP_SERVICE");
		// Read from the app's extended JSON; optString gives an empty string when the key is
		// missing.
		return appService.getApp(appId).getJsonExtends().optString("minVersion");
	}

	private String getContainerVer() {
		AppProps config = AppProps.singleton();
		String appId = config.getMobiletId();
		AppService appService = (AppService) SmartMobile.singleton().getServiceLocator()
				.lookupService("APP_SERVICE");
		// Same extended JSON, key containerVersion, returned under the name containerVer.
		return appService.getApp(appId).getJsonExtends().optString("containerVersion");
	}

	private String getMinContainerVer() {
		AppProps config = AppProps.singleton();
		String appId = config.getMobiletId();
		AppService appService = (AppService) SmartMobile.singleton().getServiceLocator()
				.lookupService("APP_SERVICE");
		return appService.getApp(appId).getJsonExtends().optString("minContainerVersion");
	}

}
