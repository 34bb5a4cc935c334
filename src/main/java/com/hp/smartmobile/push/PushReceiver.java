/*
 * Routes push broadcasts in two stages. A plain push notification action is sent again as an
 * ordered broadcast, limited to this package and carrying the same seven extras. The ordered
 * action then starts the subclass's dialog activity in a new task and aborts the broadcast so
 * later receivers do not get it. Both actions are the package name plus a suffix from Config.
 */
package com.hp.smartmobile.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {

    private Class<? extends Activity> intentCls;

    /**
     * getAlertDialogClass is called from the constructor, before subclass field initialisers run,
     * so an override must not depend on the subclass's instance fields.
     */
    public PushReceiver() {
        intentCls = getAlertDialogClass();
    }

    protected abstract Class<? extends Activity> getAlertDialogClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null dialog class makes the receiver ignore every action.
        if (null != intentCls) {
            // For package com.example, the action matched here is
            // com.example.INTENT_ACTION_PUSH_ORDER_NOTI.
            if (action.equals(context.getPackageName() + Config.INTENT_ACTION_PUSH_ORDER_NOTI)) {
                Intent dlgIntent = new Intent(context, intentCls);
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an
                // Activity.
                dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only these seven keys are copied to the dialog, and an absent notification id
                // becomes 0, which later turns off cancelling.
                Bundle extra = intent.getExtras();
                String alert = extra.getString("PUSH_KEY_ALERT");
                String content = extra.getString("PUSH_KEY_MESSAGE");
                String tag = extra.getString("PUSH_KEY_TAG");
                int nid = extra.getInt("PUSH_KEY_NOTI_ID", 0);
                String appId = extra.getString("PUSH_KEY_APP_ID");
                String eventType = extra.getString("PUSH_KEY_EVENT_TYPE");
                String title = extra.getString("PUSH_KEY_TITLE");

                dlgIntent.putExtra("PUSH_KEY_ALERT", alert);
                dlgIntent.putExtra("PUSH_KEY_MESSAGE", content);
                dlgIntent.putExtra("PUSH_KEY_TAG", tag);
                dlgIntent.putExtra("PUSH_KEY_NOTI_ID", nid);
                dlgIntent.putExtra("PUSH_KEY_APP_ID", appId);
                dlgIntent.putExtra("PUSH_KEY_EVENT_TYPE", eventType);
                dlgIntent.putExtra("PUSH_KEY_TITLE", title);
                context.startActivity(dlgIntent);
                // abortBroadcast takes effect because this action arrives as the ordered broadcast
                // sent by the branch below.
                abortBroadcast();
            } else if (action.equals(context.getPackageName() + Config.INTENT_ACTION_PUSH_NOTI)) {
                // 接受通知
                Intent toBroad = new Intent(context.getPackageName() + Config.INTENT_ACTION_PUSH_ORDER_NOTI);
                // setPackage keeps the ordered broadcast inside this app, so only its own
                // receivers see it.
                toBroad.setPackage(context.getPackageName());
                Bundle extra = intent.getExtras();
                String alert = extra.getString("PUSH_KEY_ALERT");
                String content = extra.getString("PUSH_KEY_MESSAGE");
                String tag = extra.getString("PUSH_KEY_TAG");
                int nid = extra.getInt("PUSH_KEY_NOTI_ID", 0);
                String appId = extra.getString("PUSH_KEY_APP_ID");
                String eventType = extra.getString("PUSH_KEY_EVENT_TYPE");
                String title = extra.getString("PUSH_KEY_TITLE");

                toBroad.putExtra("PUSH_KEY_ALERT", alert);
                toBroad.putExtra("PUSH_KEY_MESSAGE", content);
                toBroad.putExtra("PUSH_KEY_TAG", tag);
                toBroad.putExtra("PUSH_KEY_NOTI_ID", nid);
                toBroad.putExtra("PUSH_KEY_APP_ID", appId);
                toBroad.putExtra("PUSH_KEY_EVENT_TYPE", eventType);
                toBroad.putExtra("PUSH_KEY_TITLE", title);
                // Ordered delivery with no required permission lets the receiver that handles the
                // order action stop it through abortBroadcast.
                context.sendOrderedBroadcast(toBroad, null);
            }
        }
    }
}
