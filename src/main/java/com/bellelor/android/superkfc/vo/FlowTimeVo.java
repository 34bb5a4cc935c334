/*
 * Wraps one order entry's JSON: time and title are null when absent, while value never returns
 * null.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * The order shown on the "me" page: {time (ms), title, value}.
 */
public class FlowTimeVo {
	private final JSONObject json;

	public FlowTimeVo(JSONObject json) {
		this.json = json;
	}

	public Long getTime() {
		return json.has("time") ? Long.valueOf(json.optLong("time")) : null;
	}

	public String getTitle() {
		return json.optString("title", null);
	}

	public String getValue() {
		return json.optString("value", "");
	}
}
