package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * A message of the user: {id, option (the page it opens: a URL or a page option), read}.
 */
public class MessageItem {
	private final JSONObject json;
	private boolean read;

	public MessageItem(JSONObject json) {
		this.json = json;
		this.read = json.optBoolean("read");
	}

	public String a() {
		return json.optString("id", null);
	}

	public String d() {
		return json.optString("option", null);
	}

	public void a(boolean read) {
		this.read = read;
	}
}
