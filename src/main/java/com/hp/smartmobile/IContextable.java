package com.hp.smartmobile;

/**
 * Provides convenient way for performing operations that require a Context.
 * 
 */
public interface IContextable {
	public void runOnUIThread(Runnable action);

	/**
	 * Runs action on the UI thread after the given delay.
	 */
	public void runOnUIThreadDelayed(Runnable action, int duration);

	/**
	 * SmartMobile casts the result to an Android Context.
	 */
	public Object getRawContext();
}
