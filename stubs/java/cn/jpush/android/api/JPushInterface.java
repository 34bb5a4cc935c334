// Stand-in for the JPush SDK (not served): records the push alias and tags; no push server is reached, so the device gets no registration id.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
	private static String alias;
	private static Set<String> tags = Collections.emptySet();

	/**
	 * Only records and logs the alias and tags here; nothing is sent to a push server.
	 */
	public static synchronized void setAliasAndTags(Context context, String newAlias, Set<String> newTags) {
		alias = newAlias;
		tags = newTags == null ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<String>(newTags));
		Log.d("JPushInterface", "alias=" + alias + " tags=" + tags);
	}

	/** "" until the push server registers the device, which never happens here. */
	public static String getRegistrationID(Context context) {
		return "";
	}

	public static synchronized String getAlias() {
		return alias;
	}

	public static synchronized Set<String> getTags() {
		return tags;
	}
}
