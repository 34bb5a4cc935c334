// Stand-in for the Sina Weibo SDK (not served): the parameters of a Weibo API call.
package com.sina.weibo.sdk.auth;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	/** The parameter names, without their values (a token stays out of the log). */
	public String toString() {
		return values.keySet().toString();
	}
}
