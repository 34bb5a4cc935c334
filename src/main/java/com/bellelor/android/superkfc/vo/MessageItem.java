/*
 * Wraps a message's JSON but copies the read flag once, at construction, so setRead changes only
 * this object and never the JSON. Absent text fields and an absent time read as null.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * A message of the user: {id, title, time (ms), option (the page it opens: a URL or a page option), read}.
 */
public class MessageItem {
	private final JSONObject json;
	private boolean read;

	public MessageItem(JSONObject json) {
		this.json = json;
		this.read = json.optBoolean("read");
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getTitle() {
		return json.optString("title", null);
	}

	public Long getTime() {
		return json.has("time") ? Long.valueOf(json.optLong("time")) : null;
	}

	public boolean isRead() {
		return read;
	}

	public String getOption() {
		return json.optString("option", null);
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
