package com.hp.smartmobile.service.impl;

/**
 * registerPushConnected is called for message 4; onSuccess sets state 2, and onFailure sets state
 * 0 and disconnects.
 */
public interface PushRegister {
	public interface PushRegisterCallback {
		/**
		 * callback when the push registration succeeds
		 */
		public void onSuccess();
		/**
		 * callback when the push registration fails
		 */
		public void onFailure(Throwable exception);
	}
	public void clear();
	public void stop();
	public boolean isRunning();
	/**
	 * register the push connection, reporting the result to the callback.
	 */
	public void registerPushConnected(PushRegisterCallback callback);
}
