/*
 * Only appId and minContainerVersion can be set through methods; the other fields stay null unless
 * written directly.
 */
package com.hp.smartmobile.domain;

/**
 * Server metadata of a web app. latestVersion is a number string; containerVersion and
 * minContainerVersion are JSON maps such as {"android":"1.0"}.
 */
public class AppMeta {

	private String appId;
	private String appName;
	private String description;
	/**
	 * Kept as text, so versions must be parsed as numbers before they are compared; as strings,
	 * "10" sorts before "9".
	 */
	private String latestVersion;
	/**
	 * Both container fields hold raw JSON text that is not parsed here; parse it first, then read
	 * the platform's entry.
	 */
	private String containerVersion;
	private String minContainerVersion;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public String getDescription() {
		return description;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public String getContainerVersion() {
		return containerVersion;
	}

	public String getMinContainerVersion() {
		return minContainerVersion;
	}

	public void setMinContainerVersion(String minContainerVersion) {
		this.minContainerVersion = minContainerVersion;
	}
}
