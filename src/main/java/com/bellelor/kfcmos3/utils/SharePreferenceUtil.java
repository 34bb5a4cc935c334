/*
 * Static shortcuts over Context.getSharedPreferences with MODE_PRIVATE. Each getter opens the
 * named preferences file on every call and reads one typed value, falling back to 0, 0.0f, 0L,
 * false or "" unless a default is passed. Writes go through getEditor, and nothing is saved until
 * commit() or apply() is called on that editor.
 */
package com.bellelor.kfcmos3.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharePreferenceUtil
{
	private SharePreferenceUtil()
	{
	}

	public static SharedPreferences getSharedPreferences(Context context,
			String preferenceName)
	{
		// A given name always reaches the same store, so passing "application_settings" with key
		// "deviceToken" reads the value that Util.getDeviceToken saved.
		return context.getSharedPreferences(preferenceName,Context.MODE_PRIVATE);
	}
	
	public static int getInt(Context context, String preferenceName, String key) {
		// A key stored with a different type makes the read throw ClassCastException instead of
		// returning the default.
		return getSharedPreferences(context, preferenceName).getInt(key, 0);
	}
	
	public static int getInt(Context context, String preferenceName, String key, int defaultValue) {
		return getSharedPreferences(context, preferenceName).getInt(key, defaultValue);
	}

	public static String getString(Context context, String preferenceName,
			String key)
	{
		// A missing key yields "" rather than null, so an absent key and a stored empty string
		// look the same.
		return getSharedPreferences(context, preferenceName).getString(key, "");
	}
	
	public static String getString(Context context, String preferenceName,
			String key, String defaultValue)
	{
		return getSharedPreferences(context, preferenceName).getString(key, defaultValue);
	}
	
	public static float getFloat(Context context, String preferenceName, String key) {
		return getSharedPreferences(context, preferenceName).getFloat(key, 0.0f);
	}
	
	public static float getFloat(Context context, String preferenceName, String key, float defaultValue) {
		return getSharedPreferences(context, preferenceName).getFloat(key, defaultValue);
	}
	
	public static long getLong(Context context, String preferenceName, String key) {
		return getSharedPreferences(context, preferenceName).getLong(key, 0);
	}
	
	public static long getLong(Context context, String preferenceName, String key, long defaultValue) {
		return getSharedPreferences(context, preferenceName).getLong(key, defaultValue);
	}
	
	public static boolean getBoolean(Context context, String preferenceName, String key) {
		return getSharedPreferences(context, preferenceName).getBoolean(key, false);
	}
	
	public static boolean getBoolean(Context context, String preferenceName, String key, boolean defaultValue) {
		return getSharedPreferences(context, preferenceName).getBoolean(key, defaultValue);
	}
	
	public static Map<String,?> getAll(Context context, String preferenceName) {
		return getSharedPreferences(context, preferenceName).getAll();
	}

	public static SharedPreferences.Editor getEditor(Context context, String preferName)
	{
		return getSharedPreferences(context, preferName).edit();
	}

}
