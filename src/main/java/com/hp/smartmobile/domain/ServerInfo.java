/*
 * Server address bean whose field defaults hold until a setter replaces them; the setters take any
 * value, including null or 0.
 */
package com.hp.smartmobile.domain;

/**
 * Protocol, host and port of the app's server. The defaults stay when the settings leave a value
 * empty.
 */
public class ServerInfo {

	private String serverProtocal = "http";
	private String serverRoot = "127.0.0.1";
	/**
	 * The default port 80 goes with the default http protocol.
	 */
	private int serverPort = 80;

	public String getServerProtocal() {
		return serverProtocal;
	}

	public void setServerProtocal(String serverProtocal) {
		this.serverProtocal = serverProtocal;
	}

	public String getServerRoot() {
		return serverRoot;
	}

	public void setServerRoot(String serverRoot) {
		this.serverRoot = serverRoot;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
}
