package com.hp.smartmobile.service.impl;

/**
 * Default strategy: no start or reconnect delay, and a started connection is dropped after 10000
 * ms. Subclasses override these.
 */
public class PushSchedulerStrategy {	
	public long onCalculateStartDelay() {
		/**
		 *  return 0 means start at once, return a positive value means schedule the task to start after that delay.
		 */
		return 0;
	}	
	public long onCalculateReconnectDelay() {
		/**
		 *  return 0 means reconnect at once, return a positive value means schedule the task to reconnect after that delay.
		 */
		return 0;
	}	
	public long onCalculateConnentionAliveTime() {
		/**
		 * when push server connected, how long will keep alive.
		 * return 0 means always connected, return nonzero value means will stop connection after connected.
		 */
		return 10000;
	}	
}
