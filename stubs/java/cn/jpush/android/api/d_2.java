// Stand-in for the JPush SDK (not served): its obfuscated helper, the same calls as JPushInterface under short names.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class d_2 {
	public static void a(Context context, String alias, Set<String> tags) {
		JPushInterface.setAliasAndTags(context, alias, tags);
	}

	public static String e(Context context) {
		return JPushInterface.getRegistrationID(context);
	}
}
