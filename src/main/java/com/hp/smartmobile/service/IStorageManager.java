/*
 * Declares two separate string key-value stores, properties and memory properties, each with its
 * own set, get and clear-all methods.
 */
package com.hp.smartmobile.service;

public interface IStorageManager {
	
	public void setProperty (String key, String value);
	
	public void clearAllProperties ();
	
	public String getProperty (String key);
	
	public void setMemoryProp (String key, String value);
	
	public void clearAllMemoryProps ();
	
	public String getMemoryProp (String key);
	
}
