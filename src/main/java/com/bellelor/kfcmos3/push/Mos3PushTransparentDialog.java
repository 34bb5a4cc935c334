/*
 * Turns a tapped push alert into a framework push event. onCreate copies the alert extras into the
 * fields and leaves through the splash screen or a plain finish. It then sends the alert, message
 * and app id to PUSH_SERVICE as a REMOTE_PUSH and cancels the notification by its tag and id.
 */
package com.bellelor.kfcmos3.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.IPushService;
import com.bellelor.kfcmos3.SplashAct;

/**
 * Invisible activity opened from a push alert. It reads the extras, brings the app forward,
 * hands the message to the push service and clears the notification.
 */
public class Mos3PushTransparentDialog extends Activity {

	/**
	 * These fields stay null, and nid stays 0, when the intent has no extras or lacks a key.
	 */
	protected String title;
	protected String alert;
	protected String appId;
	protected String content;

	protected String eventType;

	protected String tag;
	protected int nid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle extra = intent.getExtras();
			if (extra != null) {
				this.alert = extra.getString("PUSH_KEY_ALERT");
				this.content = extra.getString("PUSH_KEY_MESSAGE");
				this.tag = extra.getString("PUSH_KEY_TAG");
				nid = extra.getInt("PUSH_KEY_NOTI_ID", 0);
				appId = extra.getString("PUSH_KEY_APP_ID");
				eventType = extra.getString("PUSH_KEY_EVENT_TYPE");
				title = extra.getString("PUSH_KEY_TITLE");
			}
		}
		// As task root, no other activity of the app lies beneath this one, so the splash screen
		// is started. In both branches finish() only schedules the close, and the rest of onCreate
		// still runs.
		if (this.isTaskRoot()) {
			// launch the splash screen
			Intent newIntent = new Intent(this, SplashAct.class);
			this.startActivity(newIntent);
			finish();
		} else {
			this.finish();
		}

		IPushService pushSvr = (IPushService) SmartMobile.singleton().getServiceLocator()
				.lookupService("PUSH_SERVICE");
		pushSvr.sendPushMessage("REMOTE_PUSH", this.alert, this.content, this.appId);
		// Cleared once sent: clearing resets the fields that the message carries.
		clearNotification();

	}

	protected void clearNotification() {
		// A missing tag or a notification id of 0 leaves the notification showing and the fields
		// unchanged.
		if (tag != null && nid != 0) {
			clearNotification(tag, nid);
			clearAll();
		}
	}

	private void clearAll() {
		this.alert = null;
		this.content = null;
		this.tag = null;
		this.appId = null;
		this.nid = 0;
		this.eventType = null;
		this.title = null;
	}

	private void clearNotification(String tag, int id) {
		NotificationManager notifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifMan.cancel(tag, id);
	}

}
