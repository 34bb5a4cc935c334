/*
 * Holds service name keys whose text matches the two in Config.
 */
package com.hp.smartmobile.push;

public class SPServiceConfig {
    public static final String DEVICE_MOTION_SERVICE = "DEVICE_MOTION_SERVICE";
    public static final String PUSH_SERVICE = "PUSH_SERVICE";
}
