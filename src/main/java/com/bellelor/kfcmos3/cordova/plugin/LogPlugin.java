/*
 * Forwards log text from JavaScript to a native log service. execute routes postLog, in any letter
 * case, to doPostLog. doPostLog takes the first argument as a JSON string, writes it to logcat,
 * and posts it with the configured server URL through the service registered as LOG_SERVICE. The
 * caller gets an OK ClientResult with code 0, or an ERROR one with code -1 when the service call
 * throws RemoteException.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import android.os.RemoteException;
import android.util.Log;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.ClientResult;
import com.bellelor.kfcmos3.AppProps;
import com.bellelor.kfcmos3.service.ILogService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LogPlugin extends CordovaPlugin {
    public static final String ACTION_POST_LOG  = "postLog";
    private static final String TAG = "LogPlugin";
    
    public LogPlugin() {
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
	    if (ACTION_POST_LOG.equalsIgnoreCase(action)) {
	        return doPostLog(args, callbackContext);
	    } else {
	        return super.execute(action, args, callbackContext);
	    }
	}
	
	private boolean doPostLog(JSONArray args, CallbackContext callback) throws JSONException {
	    try {
    	    // getString throws JSONException when there is no first argument; it is not caught
    	    // here, so it propagates out of execute.
    	    String json = args.getString(0);
    	    Log.d(TAG, "doPostLog : json = " + json);
            ILogService logSvr = (ILogService) SmartMobile.singleton().getServiceLocator().lookupService("LOG_SERVICE");
            logSvr.postLog(AppProps.singleton().getServerUrl(), json);
    	    
            ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), 0, null);
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toJSONObject()));
	    } catch (RemoteException ex) {
	        ClientResult result = ClientResult.generateClientResult(cordova.getActivity(), -1, null);
	        callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.toJSONObject()));
	    }
	    return true;
	}
}
