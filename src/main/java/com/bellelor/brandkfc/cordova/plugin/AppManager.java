/*
 * Lets the web page open and manage native container screens. startApp opens a page in
 * SysContainer2Activity, stopTopApp closes the top container screen, and setTopAppTitle changes
 * that screen's title. Action names match without regard to case, and any other action goes to the
 * base plugin. Both container classes are reached through their static instance fields.
 */
package com.bellelor.brandkfc.cordova.plugin;

import android.content.Intent;

import com.bellelor.android.superkfc.ui.SysContainer2Activity;
import com.bellelor.android.superkfc.ui.SysContainerActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.hp.smartmobile.domain.ClientResult;

import util.DisplayScaler;

public class AppManager extends CordovaPlugin {

	public static final String COMMAND_SETTOPAPPTITLE = "setTopAppTitle";

	public static final String COMMAND_STARTAPP = "startApp";
	
	public static final String COMMAND_STOPTOPAPP="stopTopApp";

	public static final String OPEN_IN_APP_BROWSER = "open";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Example: "STARTAPP" is routed to openinappbrowser.
		return COMMAND_STARTAPP.equalsIgnoreCase(action) ? openinappbrowser(
				args, callbackContext) : COMMAND_STOPTOPAPP.equalsIgnoreCase(action)?stopTopApp(args, callbackContext):COMMAND_SETTOPAPPTITLE.equalsIgnoreCase(action)?setTopAppTitle(args, callbackContext):super.execute(action,
				args, callbackContext);
	}

	private boolean openinappbrowser(JSONArray args,
			CallbackContext callbackContext) {
		try {
			// The first argument is a JSON string that is parsed here, whereas setTopAppTitle
			// takes a JSON object. url is required, and a missing url throws and is only printed.
			JSONObject options = new JSONObject(args.getString(0));
			String url = options.getString("url");
			String title = null;
			if (options.has("title")) {
				title = options.getString("title");
			}
			// The title bar shows only for a non-empty title: {"url":"u","title":""} gives false.
			boolean isShowTitle = (title != null && !"".equals(title)) ? true : false;

			Intent intent = new Intent();
			intent.putExtra("url", url);

			intent.putExtra("title", title);
			intent.putExtra("isShowTitle", isShowTitle);

			intent.setClass(cordova.getActivity(), SysContainer2Activity.class);
			// Started for a result, with request code 0, from the Cordova activity.
			cordova.getActivity().startActivityForResult(intent, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;

	}
	private boolean stopTopApp(JSONArray args, CallbackContext callbackContext) {
		// At most one screen is closed per call, with SysContainer2Activity checked first; a
		// screen already finishing is skipped.
		if(SysContainer2Activity.instance!=null&&!SysContainer2Activity.instance.isFinishing()){
			SysContainer2Activity.instance.finish();
		}
		else if(SysContainerActivity.instance!=null&&!SysContainerActivity.instance.isFinishing()){
			SysContainerActivity.instance.finish();
		}
		
		return true;
	}

	private boolean setTopAppTitle(JSONArray args, CallbackContext callbackContext) {
		try{
			JSONObject arg0=args.getJSONObject(0);
			// Without a title key nothing changes, yet success is still reported.
			if(DisplayScaler.hasKey(arg0, "title")){
				String title=arg0.getString("title");
				SysContainer2Activity.instance.setPageTitle(title);
			}
			PluginResult result=new PluginResult(PluginResult.Status.OK,
					ClientResult.generateClientResult(0, null, "success").toJSONObject());
			callbackContext.sendPluginResult(result);
		}catch(Exception e){
			e.printStackTrace();
			PluginResult result=new PluginResult(PluginResult.Status.ERROR,
					ClientResult.generateClientResult(-1, null, "error").toJSONObject());
			callbackContext.sendPluginResult(result);
		}
		return true;
	}

}
