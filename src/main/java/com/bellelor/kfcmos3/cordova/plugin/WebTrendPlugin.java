/*
 * Forwards analytics events from JavaScript to the Webtrends data collector. The only action,
 * pushEvent, reads one JSON object. Its eventPath, eventDesc and eventType default to empty
 * strings and its method defaults to 1. It then calls onButtonClick for method 1 or onCustomEvent
 * for method 2. A result is sent back only after one of those calls, and both need a non-empty
 * customData object. JSON and Webtrends parameter errors are printed, and the call still returns
 * true with nothing sent.
 */
package com.bellelor.kfcmos3.cordova.plugin;

import com.hp.smartmobile.domain.ClientResult;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle Webtrend event push
 */
public class WebTrendPlugin extends CordovaPlugin {
	private static final String TAG = "WebTrendPlugin";

	private static final int METHOD_BUTTON_CLICK = 1;
	private static final int METHOD_CUSTOM_EVENT = 2;
	private static final String KEY_METHOD = "method";
	private static final String KEY_EVENT_PATH = "eventPath";
	private static final String KEY_EVENT_DESC = "eventDesc";
	private static final String KEY_EVENT_TYPE = "eventType";
	private static final String KEY_EVENT_CUSTOM_DATA = "customData";

	private final static String ACTION_PUSH_EVENT = "pushEvent";

	
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		// Matched ignoring case; any other action goes to the base class.
		if (ACTION_PUSH_EVENT.equalsIgnoreCase(action)) {
			return doPushEvent(args, callbackContext);
		}

		return super.execute(action, args, callbackContext);
	}

	private boolean doPushEvent(JSONArray args, CallbackContext callback) {
		JSONObject jsonObject;
		try {
			jsonObject = args.getJSONObject(0);
			if (jsonObject != null) {
				String eventPath = "";
				if (jsonObject.has(KEY_EVENT_PATH)) {
					eventPath = jsonObject.getString(KEY_EVENT_PATH);
				}

				String eventDesc = "";
				if (jsonObject.has(KEY_EVENT_DESC)) {
					eventDesc = jsonObject.getString(KEY_EVENT_DESC);
				}

				String eventType = "";
				if (jsonObject.has(KEY_EVENT_TYPE)) {
					eventType = jsonObject.getString(KEY_EVENT_TYPE);
				}

				Map<String, String> customData = null;
				if (jsonObject.has(KEY_EVENT_CUSTOM_DATA)) {
					JSONObject customDataObj = jsonObject
							.getJSONObject(KEY_EVENT_CUSTOM_DATA);

					// An empty customData object leaves customData null, which later skips both
					// collector calls.
					if (customDataObj != null && customDataObj.length() > 0) {
						customData = new HashMap<String, String>();

						// Every key is copied with its value read through getString, so the map
						// holds strings only.
						Iterator<String> keys = customDataObj.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							String value = customDataObj.getString(key);

							customData.put(key, value);
						}
					}
				}

				// Without a method key the event is a button click. Values other than 1 and 2
				// match no branch and send no result.
				int method = METHOD_BUTTON_CLICK;
				if (jsonObject.has(KEY_METHOD)) {
					method = jsonObject.getInt(KEY_METHOD);
				}

				getLogger().debug(
						"doPushEvent:" + "eventPath = " + eventPath
								+ ", eventDesc = " + eventDesc + ", eventType = "
								+ eventType + ", customData = " + customData
								+ ", method = " + method);

				if (METHOD_BUTTON_CLICK == method) {
					if (customData != null) {
						WebtrendsDataCollector.getInstance().onButtonClick(eventPath,
								eventDesc, eventType, customData);
	
						ClientResult result = ClientResult.generateClientResult(
								cordova.getActivity(), 0, null);
						callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, result
								.toJSONObject()));
					}
				} else if (METHOD_CUSTOM_EVENT == method) {
					if (customData != null) {
						// Custom events pass no eventType; it is read but only appears in the
						// debug log.
						WebtrendsDataCollector.getInstance().onCustomEvent(eventPath,
								eventDesc, customData);
	
						ClientResult result = ClientResult.generateClientResult(
								cordova.getActivity(), 0, null);
						callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, result
								.toJSONObject()));
					}
				}
			}
		} catch (JSONException e) {
			// Errors are only printed; the JavaScript callback receives no result in this case.
			e.printStackTrace();
		} catch (IllegalWebtrendsParameterValueException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Fetches the log4j logger named by TAG on each call.
	 */
	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}
}
