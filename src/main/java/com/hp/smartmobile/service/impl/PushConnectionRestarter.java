package com.hp.smartmobile.service.impl;

/**
 * Push Connection Restarter to restart connect to push server
 */
public interface PushConnectionRestarter {	
	/**
	 * true, means the next connection is running
	 */
	public boolean isRunning();
	
	/**
	 * stop all schedule task
	 */
	public void stop();
	/**
	 * schedule the next connection delay
	 * @param nextStartMilliseconds	 
	 */
	public void schedule(long nextStartMilliseconds);
	
}
