/*
 * Shows a pushed notification as a two-button activity and copies the push fields from the
 * launching intent's extras into protected fields that subclasses read. Subclasses install their
 * own button listeners, and the internal listeners call them before finishing the activity. The
 * "deal now" path also cancels the system notification identified by tag and id and then clears
 * the stored fields.
 */
package com.hp.smartmobile.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hp.smartmobile.R;

public class PushAlertDialog extends Activity {

    protected String alert;
    protected String content;
    protected String tag;
    /**
     * Notification id. It is 0 when none was supplied, and 0 turns off cancelling.
     */
    protected int nid;
    protected String appId;
    protected String eventType;
    protected String title;
    private TextView titleView;
    private TextView messageView;
    private View.OnClickListener mDealLaterListener;

    private View.OnClickListener mDealNowListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_push_dialog);
        titleView = (TextView) findViewById(R.id.pushdlg_title);
        messageView = (TextView) findViewById(R.id.pushdlg_text);
        Button dealLaterBtn = (Button) findViewById(R.id.dealLater);
        // The buttons are wired to the internal listeners, which look up the subclass listeners
        // only at click time, so those can be set after this point.
        dealLaterBtn.setOnClickListener(mInternalDealLaterListener);
        Button dealNowBtn = (Button) findViewById(R.id.dealNow);
        dealNowBtn.setOnClickListener(mInternalDealNowListener);

        Intent intent = getIntent();
        if (null != intent) {
            Bundle extra = intent.getExtras();
            if (null != extra) {
                // Absent keys leave the string fields null and nid 0.
                alert = extra.getString("PUSH_KEY_ALERT");
                content = extra.getString("PUSH_KEY_MESSAGE");
                tag = extra.getString("PUSH_KEY_TAG");
                nid = extra.getInt("PUSH_KEY_NOTI_ID", 0);
                appId = extra.getString("PUSH_KEY_APP_ID");
                eventType = extra.getString("PUSH_KEY_EVENT_TYPE");
                title = extra.getString("PUSH_KEY_TITLE");
            }
        }
    }

    /**
     * Works only after onCreate has found titleView. This String overload is separate from
     * Activity.setTitle(CharSequence) and writes to the dialog's own title view.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    private View.OnClickListener mInternalDealLaterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDealLaterListener != null) {
                mDealLaterListener.onClick(v);
            }
            finish();
        }
    };

    private View.OnClickListener mInternalDealNowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener runs first: clearing resets the message it reads.
            if (mDealNowListener != null) {
                mDealNowListener.onClick(v);
            }
            // Cancelling needs both a tag and a non-zero id. Otherwise the notification and the
            // fields are left as they are.
            if (null != tag && nid != 0) {
                clearNotification(tag, nid);
                clearAll();
            }
            finish();
        }
    };

    public void setDealLaterListener(View.OnClickListener dealLaterListener) {
        mDealLaterListener = dealLaterListener;
    }

    public void setDealNowListener(View.OnClickListener dealNowListener) {
        mDealNowListener = dealNowListener;
    }

    /**
     * The same cancel-and-clear step as the "deal now" button, for subclasses to call directly.
     */
    protected void clearNotification() {
        if (null != tag && nid != 0) {
            clearNotification(tag, nid);
            clearAll();
        }
    }

    private void clearAll() {
        alert = null;
        content = null;
        tag = null;
        appId = null;
        nid = 0;
        eventType = null;
        title = null;
    }

    private void clearNotification(String tag, int id) {
        NotificationManager notifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under this exact tag and id pair.
        notifMan.cancel(tag, id);
    }

}
