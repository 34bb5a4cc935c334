/*
 * Plain holder for one push message: its id, push time, type code and text content, with no checks
 * in any setter.
 */
package com.hp.smartmobile.domain;

public class PushMessage {

	/**
	 * Type codes are strings of the same kind as messageType, but nothing in this class ties
	 * messageType to them.
	 */
	public static final String TYPE_PULL_MESSAGE = "1";
	public static final String TYPE_TEXT = "0";
	public static final String TYPE_RICH_TEXT = "2";

	private String messageId;
	private long pushDate;
	private String messageType;
	private String content;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public long getPushDate() {
		return pushDate;
	}

	public void setPushDate(long pushDate) {
		this.pushDate = pushDate;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
