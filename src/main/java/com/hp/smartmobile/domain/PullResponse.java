/*
 * Read-only response bean: retCode and data have no setters, so they stay 0 and null unless
 * written directly.
 */
package com.hp.smartmobile.domain;

/**
 * Answer of the pushed-message pull: retCode 0 means data holds the message.
 */
public class PullResponse {

	private int retCode;
	private PushMessage data;

	public int getRetCode() {
		return retCode;
	}

	public PushMessage getData() {
		return data;
	}
}
