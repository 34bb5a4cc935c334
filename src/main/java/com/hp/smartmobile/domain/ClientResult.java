/*
 * Holds a plugin call's outcome as a result code, a message and a content object, and serializes
 * it to a JSONObject through Gson. Instances come only from the two static factories, which differ
 * in where the message comes from.
 */
package com.hp.smartmobile.domain;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientResult {
	private int result;
	private String message;
	private Object content;

	private ClientResult() {
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	/**
	 * Gson writes the fields by name; if that JSON cannot be parsed back, an empty object is
	 * returned instead of throwing.
	 */
	public JSONObject toJSONObject() {
		try {
			Gson gson = new Gson();
			return new JSONObject(gson.toJson(this));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	public static ClientResult generateClientResult(Context context, int resultCode, Object content) {
		ClientResult cliResult = new ClientResult();
		cliResult.setResult(resultCode);
		// The resource name is this prefix plus the code, with a negative code made positive and
		// followed by an underscore: 3 gives smart_mobile_plugin_result_3, and -3 gives
		// smart_mobile_plugin_result_3_. A string resource with that name must exist in the app
		// package, since getString fails on identifier 0.
		String ex = "smart_mobile_plugin_result_";
		String code = null;
		if (resultCode >= 0) {
			code = String.valueOf(resultCode);
		} else {
			code = String.valueOf((-resultCode)) + "_";
		}
		Resources resources = context.getResources();
		int identifier = resources.getIdentifier(ex + code, "string", context.getPackageName());
		cliResult.setMessage(context.getString(identifier));
		cliResult.setContent(content);
		return cliResult;
	}
	
	public static ClientResult generateClientResult(int resultCode,Object content,String message){
		ClientResult cliResult = new ClientResult();
		cliResult.setResult(resultCode);
		cliResult.setMessage(message);
		cliResult.setContent(content);
		return cliResult;
	}
}
