/*
 * Mutable holder for start-up settings. Most values have setters, but the database name, log file
 * name, package folder and extension and the proxy values have only field defaults and getters.
 * Unset strings are null and unset ports are 0, while the proxy address and exclusion list start
 * as empty strings.
 */
package com.hp.smartmobile.config;

/**
 * Settings that SmartMobile and its services start with: app keys of the social services, the
 * database and log file names, the server and push addresses, the folder and extension of the
 * bundled web apps in assets, and the HTTP proxy (noProxyHost: ';'-separated hosts).
 */
public class SmartMobileSettings {

	/**
	 * The app key, secret and redirect URI of each social service stay null until their setters
	 * run.
	 */
	private String sinaWeiboAppKey;
	private String sinaWeiboAppSecret;
	private String sinaWeiboRedirectUri;
	private String tencentWeiboAppKey;
	private String tencentWeiboAppSecret;
	private String tencentWeiboRedirectUri;
	/**
	 * The WeiXin pair uses an app id instead of a key and has no redirect URI.
	 */
	private String tencentWeiXinAppId;
	private String tencentWeiXinAppSecret;
	/**
	 * No setter, so getDBName returns this name for every instance.
	 */
	private String dbName = "smartmobile.db";
	/**
	 * Default 1; setDBVersion replaces it.
	 */
	private int dbVersion = 1;
	private String logfileName = "smartmobile.log";
	/**
	 * false unless setDebugMode is called.
	 */
	private boolean debugMode;
	private String serverProtocol;
	private String serverHost;
	/**
	 * 0 until setServerPort is called; the same holds for pushPort.
	 */
	private int serverPort;
	private String pushHost;
	private int pushPort;
	/**
	 * Neither packageDir nor packageExt has a setter, so their getters return these defaults.
	 */
	private String packageDir = "smartMobile";
	private String packageExt = "amr";
	/**
	 * No setter, so isCustomProxy returns false for every instance.
	 */
	private boolean customProxy;
	private String proxyAddress = "";
	/**
	 * No setter, so getProxyPort returns 0 for every instance.
	 */
	private int proxyPort;
	/**
	 * An empty string rather than null, so splitting it on ';' needs no null check; "".split(";")
	 * yields one empty entry.
	 */
	private String noProxyHost = "";

	public String getSinaWeiboAppKey() {
		return sinaWeiboAppKey;
	}

	public void setSinaWeiboAppKey(String sinaWeiboAppKey) {
		this.sinaWeiboAppKey = sinaWeiboAppKey;
	}

	public String getSinaWeiboAppSecret() {
		return sinaWeiboAppSecret;
	}

	public void setSinaWeiboAppSecret(String sinaWeiboAppSecret) {
		this.sinaWeiboAppSecret = sinaWeiboAppSecret;
	}

	public String getSinaWeiboRedirectUri() {
		return sinaWeiboRedirectUri;
	}

	public void setSinaWeiboRedirectUri(String sinaWeiboRedirectUri) {
		this.sinaWeiboRedirectUri = sinaWeiboRedirectUri;
	}

	public String getTencentWeiboAppKey() {
		return tencentWeiboAppKey;
	}

	public void setTencentWeiboAppKey(String tencentWeiboAppKey) {
		this.tencentWeiboAppKey = tencentWeiboAppKey;
	}

	public String getTencentWeiboAppSecret() {
		return tencentWeiboAppSecret;
	}

	public void setTencentWeiboAppSecret(String tencentWeiboAppSecret) {
		this.tencentWeiboAppSecret = tencentWeiboAppSecret;
	}

	public String getTencentWeiboRedirectUri() {
		return tencentWeiboRedirectUri;
	}

	public void setTencentWeiboRedirectUri(String tencentWeiboRedirectUri) {
		this.tencentWeiboRedirectUri = tencentWeiboRedirectUri;
	}

	public String getTencentWeiXinAppId() {
		return tencentWeiXinAppId;
	}

	public void setTencentWeiXinAppId(String tencentWeiXinAppId) {
		this.tencentWeiXinAppId = tencentWeiXinAppId;
	}

	public String getTencentWeiXinAppSecret() {
		return tencentWeiXinAppSecret;
	}

	public void setTencentWeiXinAppSecret(String tencentWeiXinAppSecret) {
		this.tencentWeiXinAppSecret = tencentWeiXinAppSecret;
	}

	public String getDBName() {
		return dbName;
	}

	public int getDBVersion() {
		return dbVersion;
	}

	public void setDBVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}

	public String getLogfileName() {
		return logfileName;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public String getServerProtocol() {
		return serverProtocol;
	}

	public void setServerProtocol(String serverProtocol) {
		this.serverProtocol = serverProtocol;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getPushHost() {
		return pushHost;
	}

	public void setPushHost(String pushHost) {
		this.pushHost = pushHost;
	}

	public int getPushPort() {
		return pushPort;
	}

	public void setPushPort(int pushPort) {
		this.pushPort = pushPort;
	}

	public String getPackageDir() {
		return packageDir;
	}

	public String getPackageExt() {
		return packageExt;
	}

	public boolean isCustomProxy() {
		return customProxy;
	}

	public String getProxyAddress() {
		return proxyAddress;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getNoProxyHost() {
		return noProxyHost;
	}
}
