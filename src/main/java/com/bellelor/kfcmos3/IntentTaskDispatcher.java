package com.bellelor.kfcmos3;

import com.bellelor.kfcmos3.cordova.plugin.PayPlugin;

public class IntentTaskDispatcher {
	
	public static interface IntentTaskExecutor {
		public String execute(MainActivity activity, String intentDataString);
	}
	
	private MainActivity mActivity;
	private static IntentTaskDispatcher instance;
	
	/**
	 * Only the first call creates the instance; each call hands it the activity passed, so
	 * executors act on the activity that dispatches, not on an earlier, destroyed one.
	 */
	public static IntentTaskDispatcher getInstance(MainActivity activity) {
		if (instance == null) {
			instance = new IntentTaskDispatcher(activity);
		}
		instance.mActivity = activity;
		return instance;
	}
	
	private IntentTaskDispatcher(MainActivity activity) {
		mActivity = activity;
	}
	
	public void  dispatchIntentDataString(String intentDataString) {
		IntentTaskExecutor executor = getExecutorByData(intentDataString);
		if (executor != null) {
			executor.execute(mActivity, intentDataString);
		}
	}
	
	private IntentTaskExecutor getExecutorByData(String intentDataString) {
		// Prefix match only. A null or non-matching string yields no executor, and nothing runs.
		if (intentDataString != null && intentDataString.startsWith("tencentcom.yum.mos.kfc")) {
			return new PayPlugin.TencentPayIntentTaskExecutor();
		} else {
			return null;
		}
	}

}
