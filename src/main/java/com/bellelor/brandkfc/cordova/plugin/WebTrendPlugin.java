/*
 * Cordova plugin that recognises one action, pushEvent, matched ignoring case, and hands every
 * other action to the base CordovaPlugin, returning its result. For pushEvent it returns the value
 * of doPushEvent.
 */
package com.bellelor.brandkfc.cordova.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class WebTrendPlugin extends CordovaPlugin {

    private static final String TAG = "WebTrendPlugin";

    private static final String KEY_METHOD = "method";
    private static final String KEY_EVENT_PATH = "eventPath";
    private static final String KEY_EVENT_TYPE = "eventType";
    private static final String KEY_EVENT_DESC = "eventDesc";
    private static final String KEY_EVENT_CUSTOM_DATA = "customData";

    private static final int METHOD_BUTTON_CLICK = 1;

    private static final int METHOD_CUSTOM_EVENT = 2;
    private static final String ACTION_PUSH_EVENT = "pushEvent";

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        boolean result = false;

        // The comparison ignores case, so "PushEvent" also reaches doPushEvent.
        if (ACTION_PUSH_EVENT.equalsIgnoreCase(action)) {
            result = doPushEvent(args, callbackContext);
        } else {
            result = super.execute(action, args, callbackContext);
        }
        return result;
    }

    private boolean doPushEvent(JSONArray args, CallbackContext callbackContext) {
        return true;
    }

    /**
     * log4j keeps one logger per name, so each call returns the same logger registered under TAG.
     */
    private static Logger getLogger() {
        return Logger.getLogger(TAG);
    }
}
