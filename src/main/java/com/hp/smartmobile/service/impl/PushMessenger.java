/*
 * Defines the contract for delivering push payloads: string keys for event type, message, app id,
 * tag, notification id, title and alert, two event-type values, lifecycle calls, and dispatch,
 * which the service handler calls with each MSG_DISPATCH string.
 */
package com.hp.smartmobile.service.impl;

public interface PushMessenger {
	public static final String EVENT_TYPE_EVENT = "event_notice";
	public static final String EVENT_TYPE_PUSH = "push_notice";

	public static final String PUSH_KEY_EVENT_TYPE = "PUSH_KEY_EVENT_TYPE";
	
	public static final String PUSH_KEY_MESSAGE = "PUSH_KEY_MESSAGE";
	public static final String PUSH_KEY_APP_ID = "PUSH_KEY_APP_ID";
	public static final String PUSH_KEY_TAG = "PUSH_KEY_TAG";
	public static final String PUSH_KEY_NOTI_ID = "PUSH_KEY_NOTI_ID";
	public static final String PUSH_KEY_TITLE = "PUSH_KEY_TITLE";
	public static final String PUSH_KEY_ALERT = "PUSH_KEY_ALERT";	
	public void clear();
	/**
	 * inactive the messenger
	 */
	public void stop();	
	public boolean isRunning();
	/**
	 *  dispatch the push message
	 * @param message
	 */
	public void dispatch(String message);	
}
