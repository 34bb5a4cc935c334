/*
 * Declares read access to the service, container and server descriptions. The three getters take
 * no arguments and share no state.
 */
package com.hp.smartmobile.service;

import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.domain.ServerInfo;
import com.hp.smartmobile.domain.ServiceInfo;

/**
 * The other versions' name of the resource manager (RESOURCE_SERVICE).
 */
public interface ResourceService {
	public ServiceInfo getServiceInfo();

	public ContainerInfo getContainerInfo();

	public ServerInfo getServerInfo();
}
