package com.hp.smartmobile;

import com.hp.smartmobile.service.SmartMobileService;

/**
 * Provides the various services that are available to the application.
 * 
 */
public interface IServiceLocator {

	/**
	 * Loads the registered services and reports their status to the given listener.
	 */
	public void loadServices(SmartMobileService.OnStatusChangeListener listener);

	/**
	 * Returns the service registered under the given name.
	 */
	public SmartMobileService lookupService(String serviceName);

	/**
	 * Destroys the registered services.
	 */
	public void destroyServices();
	
	/**
	 * Registers a service under the given name.
	 */
	public void registerService(String serviceName, SmartMobileService serviceClass);
	
	/**
	 * Removes the service registered under the given name. Later lookups by that name must not
	 * expect it.
	 */
	public void unRegisterService(String serviceName);
	
}
