/*
 * Restarts the MQTT push service on every broadcast this receiver gets, whatever the intent's
 * action.
 */
package com.hp.smartmobile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hp.smartmobile.service.impl.MqttPushService;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        MqttPushService.restartPush(context);
    }

}
