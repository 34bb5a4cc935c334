/*
 * Mutable settings holder for filesystem paths (downloads, apps, temporary files, APKs) and for
 * the app ids or keys, secrets and redirect URIs of three social services. Every accessor reads or
 * writes its field directly, with no validation or defaults, so any value not set stays null.
 */
package com.hp.smartmobile.domain;

public class ServiceInfo {

	/**
	 * The path fields are plain strings; nothing here checks that they exist or end with a
	 * separator.
	 */
	private String downloadPath;
	/**
	 * Each service has its own key or id and its own secret, and two of them also have a redirect
	 * URI. The accessors are not listed in field order, so pair getters and setters by field name,
	 * not by position.
	 */
	private String sinaWeiboAppKey;
	private String sinaWeiboRedirectUri;
	private String appsPath;
	private String tempPath;
	private String apkDirPath;
	private String tencentWeiboAppId;
	private String tencentWeiboRedirectUri;
	private String tencentWeiboAppSecret;
	private String sinaWeiboAppSecret;
	private String tencentWeiXinAppId;
	private String tencentWeiXinAppSecret;

	/**
	 * Only this no-argument constructor exists, so an instance is filled field by field through
	 * the setters.
	 */
	public ServiceInfo() {
		super();
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public String getSinaWeiboAppKey() {
		return sinaWeiboAppKey;
	}
	
	public String getSinaWeiboAppSecret() {
		return sinaWeiboAppSecret;
	}

	public void setSinaWeiboAppKey(String appKey) {
		this.sinaWeiboAppKey = appKey;
	}
	
	public void setSinaWeiboAppSecret(String sinaWeiboAppSecret) {
		this.sinaWeiboAppSecret = sinaWeiboAppSecret;
	}
	

	public String getTencentWeiboAppId() {
		return tencentWeiboAppId;
	}

	public void setTencentWeiboAppId(String tencentWeiboAppId) {
		this.tencentWeiboAppId = tencentWeiboAppId;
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

	public void setTencentWeiboRedirectUri(String redirectUri) {
		this.tencentWeiboRedirectUri = redirectUri;
	}

	public String getSinaWeiboRedirectUri() {
		return sinaWeiboRedirectUri;
	}

	public void setSinaWeiboRedirectUri(String sinaWeiboRedirectUri) {
		this.sinaWeiboRedirectUri = sinaWeiboRedirectUri;
	}

	public String getAppsPath() {
		return appsPath;
	}

	public void setAppsPath(String appsPath) {
		this.appsPath = appsPath;
	}

	public String getTempPath() {
		return tempPath;
	}

	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	public String getApkDirPath() {
		return apkDirPath;
	}

	public void setApkDirPath(String apkDirPath) {
		this.apkDirPath = apkDirPath;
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
	
	
}
