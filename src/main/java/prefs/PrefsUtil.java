/*
 * Reads and writes string values in the app's default SharedPreferences, one key at a time.
 */
package prefs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Strings kept in the app's default preferences, the store of the storage manager (STORAGE_SERVICE).
 */
public class PrefsUtil {

	/** A null value removes the key. */
	public static void put(String key, String value, Context context) {
		// commit writes synchronously, so a get that follows sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	/** Null when absent. */
	public static String get(String key, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	public static void remove(String key, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
	}
}
