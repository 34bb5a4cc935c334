/*
 * Stores, reads and removes string properties through the STORAGE_SERVICE StorageService. Each
 * action reads a JSON object from args[0] holding key, plus value when persisting. Every answer
 * has content, message and result, with 0 on success and -1 on error. A read value that parses as
 * a JSON object or array is returned as parsed JSON, otherwise as the raw string.
 */
package com.bellelor.brandkfc.cordova.plugin;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.StorageService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YumSecurityStorage extends CordovaPlugin {

	public static final String COMMAND_PERSISTPROPERTY = "persistProperty";
	public static final String COMMAND_READPROPERTY = "readProperty";
	public static final String COMMAND_REMOVEPROPERTY = "removeProperty";
	
	public static final String PARAM_key = "key";
	public static final String PARAM_value = "value";
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if(COMMAND_PERSISTPROPERTY.equalsIgnoreCase(action)){
			return persistProperty(args, callbackContext);
		}else if(COMMAND_READPROPERTY.equalsIgnoreCase(action)){
			return readProperty(args, callbackContext);
		}else if(COMMAND_REMOVEPROPERTY.equalsIgnoreCase(action)){
			return removeProperty(args, callbackContext);
		}else{
			return super.execute(action, args, callbackContext);
		}
	}

	private boolean persistProperty(JSONArray args, final CallbackContext callbackContext) {
		
		try {
			JSONObject json = new JSONObject(args.getString(0));
			String key = (String) json.get(PARAM_key);
			// Both fields must be JSON strings. A number value like {"key":"k","value":5} fails
			// the cast, and the page gets the error answer.
			String value = (String) json.get(PARAM_value);
			
			StorageService storageService = (StorageService) SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE");
			// The service is looked up by name on every call rather than kept in a field.
			storageService.setProperty(key, value);
			
			persistPropertyOK(callbackContext);
			
		} catch (Exception e) {
			resultERROR(callbackContext);
			e.printStackTrace();
		}

		return true;
	}

	private boolean readProperty(JSONArray args, final CallbackContext callbackContext) {

		try {
			JSONObject json = new JSONObject(args.getString(0));
			String key = (String) json.get(PARAM_key);
			
			StorageService storageService = (StorageService) SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE");
			String value = storageService.getProperty(key);
			// A key with no stored value is answered as an error, not as empty content.
			if(value == null){
				resultERROR(callbackContext);
			}else{
				readPropertyOK(callbackContext, value);
			}
		} catch (Exception e) {
			resultERROR(callbackContext);
			e.printStackTrace();
		}

		return true;
	}
	
	private boolean removeProperty(JSONArray args, CallbackContext callbackContext) {
		try {
			JSONObject json = new JSONObject(args.getString(0));
			String key = (String) json.get(PARAM_key);
			
			StorageService storageService = (StorageService) SmartMobile.singleton().getServiceLocator().lookupService("STORAGE_SERVICE");
			storageService.removeProperty(key);
			
			// Success is sent as soon as removeProperty returns.
			removePropertyOK(callbackContext);
		} catch (Exception e) {
			resultERROR(callbackContext);
			e.printStackTrace();
		}
		return true;
	}
	
	private void persistPropertyOK(CallbackContext callbackContext) {
		if(callbackContext != null){
			JSONObject resultObj = new JSONObject();
			try {
				resultObj.put("content", new JSONObject());
				resultObj.put("message", "");
				resultObj.put("result", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext.sendPluginResult(new PluginResult(
					Status.OK, resultObj));
		}
	}
	
	private void readPropertyOK(CallbackContext callbackContext, String value) {
		if(callbackContext != null){
			
			JSONObject result = new JSONObject();
			JSONObject json = null;
			JSONArray jsonArray = null;
			try{
				// Tries an object first, then an array, then the raw text. '{"a":1}' becomes an
				// object, '[1]' an array, and 'abc' stays a string.
				json = new JSONObject(value);
			}catch (Exception e) {
				e.printStackTrace();
				try{
					jsonArray = new JSONArray(value);
				}catch (Exception ex) {
					e.printStackTrace();
				}
			}
			try {
				if(json != null){
					result.put("content", json);
				}else if(jsonArray != null){
					result.put("content", jsonArray);
				}else{
					result.put("content", value);
				}
				
				result.put("message", "");
				result.put("result", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			callbackContext.sendPluginResult(new PluginResult(Status.OK, result));
		}
	}
	
	private void removePropertyOK(CallbackContext callbackContext) {
		if(callbackContext != null){
			JSONObject resultObj = new JSONObject();
			try {
				resultObj.put("content", new JSONObject());
				resultObj.put("message", "");
				resultObj.put("result", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext.sendPluginResult(new PluginResult(
					Status.OK, resultObj));
		}
	}
	
	private void resultERROR(CallbackContext callbackContext) {
		if(callbackContext != null){
			JSONObject resultObj = new JSONObject();
			try {
				resultObj.put("content", new JSONObject());
				resultObj.put("message", "");
				resultObj.put("result", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR, resultObj));
		}
	}

}
