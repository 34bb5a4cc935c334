/*
 * Pairs a numeric status code with a text message; both start unset, as 0 and null.
 */
package com.hp.smartmobile.domain;

/**
 * A progress message sent to the initialization listeners.
 */
public class Status {

	private int statusCode;
	private String message;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
