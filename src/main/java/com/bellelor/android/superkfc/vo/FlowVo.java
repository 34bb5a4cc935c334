/*
 * Wraps a flow's JSON; getBadgeCount boxes 0 when the count is absent, and getFlowTime builds a
 * new FlowTimeVo on each call, or returns null when flowTime is not an object.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * {badgeCount, shopName, flowTime}.
 */
public class FlowVo {
	private final JSONObject json;

	public FlowVo(JSONObject json) {
		this.json = json;
	}

	public Integer getBadgeCount() {
		return Integer.valueOf(json.optInt("badgeCount"));
	}

	public String getShopName() {
		return json.optString("shopName", null);
	}

	public FlowTimeVo getFlowTime() {
		JSONObject t = json.optJSONObject("flowTime");
		return t == null ? null : new FlowTimeVo(t);
	}
}
