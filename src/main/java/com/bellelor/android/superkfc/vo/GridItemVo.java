/*
 * Wraps one grid entry's JSON; both code and name have a non-null default, so neither getter
 * returns null.
 */
package com.bellelor.android.superkfc.vo;

import org.json.JSONObject;

/**
 * An entry of the "me" page grid: {code, name}.
 */
public class GridItemVo {
	private final JSONObject json;

	public GridItemVo(JSONObject json) {
		this.json = json;
	}

	public String getCode() {
		return json.optString("code", "");
	}

	public String getName() {
		return json.optString("name", "");
	}
}
