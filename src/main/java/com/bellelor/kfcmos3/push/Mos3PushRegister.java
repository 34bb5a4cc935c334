/*
 * Uses the framework MQTT push register unchanged and only passes it the Android context.
 */
package com.bellelor.kfcmos3.push;

import android.content.Context;

import com.hp.smartmobile.service.impl.MqttPushRegister;

public class Mos3PushRegister extends MqttPushRegister {

    public Mos3PushRegister(Context context) {
        super(context);
    }

}
