/*
 * Maps page-style calls that carry an activity and options onto the plain ISocialService methods,
 * mostly by dropping the extra arguments. Only share uses its options, adding the scene to them
 * before it delegates.
 */
package com.hp.smartmobile.service;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The other versions' name of a social service: the ISocialService calls in the form their pages
 * use, with the page's activity and options. Signing in is authorising the site, as bind does.
 */
public interface SocialService extends ISocialService {

	/** scene: WeChat's 0 chat or 1 moments, passed on in the options; the other sites have one. */
	public default void share(String content, String imagePath, int scene, Activity activity,
			JSONObject options, CallbackListener listener) {
		// If the scene can't be stored, the listener gets the JSON error and nothing is shared.
		try {
			options.put("scene", scene);
		} catch (JSONException e) {
			listener.onFail(e.getMessage());
			return;
		}
		share(content, imagePath, options, listener);
	}

	/** onSuccess when bound, onFail when not. */
	public default void isBound(CallbackListener listener, Activity activity, JSONObject options) {
		// The answer is synchronous: exactly one of the listener's callbacks runs before this
		// returns.
		if (isBound()) {
			listener.onSuccess();
		} else {
			listener.onFail("not bound");
		}
	}

	public default void bind(CallbackListener listener, Activity activity) {
		bind(listener);
	}

	public default void unbind(CallbackListener listener, JSONObject options) {
		unbind(listener);
	}

	public default void login(CallbackListener listener, Activity activity, JSONObject options) {
		// Login has no call of its own, so it runs the same bind flow; the activity and options
		// are not passed on.
		bind(listener);
	}
}
