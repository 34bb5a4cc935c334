/*
 * Gives read access to configuration split into server, service and container information, each
 * returned by its own getter.
 */
package com.hp.smartmobile.service;

import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.domain.ServerInfo;
import com.hp.smartmobile.domain.ServiceInfo;

/**
 * <p>SmartMobile's resource manager.</p>
 * <p>Provide the configure information</p>
 */
public interface IResourceManager {
	public ServerInfo getServerInfo();
	public ServiceInfo getServiceInfo();
	public ContainerInfo getContainerInfo();
}
