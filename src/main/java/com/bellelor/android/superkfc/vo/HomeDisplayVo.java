/*
 * Gives the count and flow parts of the home JSON as new wrappers on each call, null for a part
 * that is missing or not an object.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * What the home screen shows: {count, flow}.
 */
public class HomeDisplayVo {
	private final JSONObject json;

	public HomeDisplayVo(JSONObject json) {
		this.json = json;
	}

	public HomeCountVo getCount() {
		JSONObject c = json.optJSONObject("count");
		return c == null ? null : new HomeCountVo(c);
	}

	public FlowVo getFlow() {
		JSONObject f = json.optJSONObject("flow");
		return f == null ? null : new FlowVo(f);
	}
}
