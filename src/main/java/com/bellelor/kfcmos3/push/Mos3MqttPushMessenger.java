/*
 * Passes a push message on only when its id differs from the one stored under
 * LAST_PUSH_MESSAGE_ID, so a message delivered twice in a row is handled once. Only the latest id
 * is kept, so the sequence A, B, A handles all three.
 */
package com.bellelor.kfcmos3.push;

import android.content.Context;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.domain.PushMessage;
import com.hp.smartmobile.service.IStorageManager;
import com.hp.smartmobile.service.impl.MqttPushMessenger;
import com.hp.smartmobile.service.impl.MqttPushService;

public class Mos3MqttPushMessenger extends MqttPushMessenger {

    public Mos3MqttPushMessenger(Context context) {
        super(context);
    }

    protected void handlePushMessage(PushMessage msg) {
        final String msgId = msg.getMessageId();
        IStorageManager storageMgr = (IStorageManager) SmartMobile.singleton().getServiceLocator().lookupService(
                "STORAGE_SERVICE");
        final String id = storageMgr.getProperty("LAST_PUSH_MESSAGE_ID");
        if (id == null || !id.equals(msgId)) {
            storageMgr.setProperty("LAST_PUSH_MESSAGE_ID", msgId);
            super.handlePushMessage(msg);
        }
        // The disconnect and reconnect run after every message, duplicate or not.
        MqttPushService.disconnect(getContext());
        MqttPushService.reconnect(getContext());
    }
}
