/*
 * Wraps the user's JSON and reads the id, nickname and head image URL on demand, null when absent;
 * toJson returns the wrapped object itself, so edits to it change this user.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * The logged-in user: {userId, phone, nickName, headImageUrl, ...}.
 */
public class UserInfo {
	private final JSONObject json;

	public UserInfo(JSONObject json) {
		this.json = json;
	}

	public String getUserId() {
		return json.optString("userId", null);
	}

	public String getNickName() {
		return json.optString("nickName", null);
	}

	public String getHeadImageUrl() {
		return json.optString("headImageUrl", null);
	}

	public JSONObject toJson() {
		return json;
	}
}
