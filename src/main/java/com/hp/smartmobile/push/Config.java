/*
 * Holds push routing constants; PushReceiver appends the intent action suffixes to the app's
 * package name to build the full action strings.
 */
package com.hp.smartmobile.push;

public class Config {
    // intent
    public static final String INTENT_ACTION_PUSH_NOTI = ".INTENT_ACTION_PUSH_NOTI";
    public static final String INTENT_ACTION_PUSH = ".INTENT_ACTION_PUSH";
    public static final String INTENT_ACTION_PUSH_ORDER_NOTI = ".INTENT_ACTION_PUSH_ORDER_NOTI";

    public static final String DEVICE_MOTION_SERVICE = "DEVICE_MOTION_SERVICE";
    public static final String PUSH_SERVICE = "PUSH_SERVICE";
}
