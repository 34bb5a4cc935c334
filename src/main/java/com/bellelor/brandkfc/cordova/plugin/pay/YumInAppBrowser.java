/*
 * Cordova entry point that hands every action to the shared PayBrowser, initialising it with the
 * current activity on each call and returning whatever its handler reports.
 */
package com.bellelor.brandkfc.cordova.plugin.pay;

import android.annotation.SuppressLint;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

@SuppressLint({"SetJavaScriptEnabled","NewApi"})
public class YumInAppBrowser extends CordovaPlugin {
	
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    	PayBrowser pb = PayBrowser.getInstance();
    	pb.init(cordova.getActivity());
    	return pb.handle(action, args,callbackContext);
    }
}
