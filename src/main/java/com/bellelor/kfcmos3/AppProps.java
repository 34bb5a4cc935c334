/*
 * Lazily creates one shared Properties set, loaded from a resource file next to the class; a
 * missing file or a read error leaves the set empty. Getters read at call time, so the server
 * setters change every URL built afterwards. All the composite URLs start from getServerUrl.
 */
package com.bellelor.kfcmos3;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's configuration. Defaults come from AppProps.properties beside this class (the build
 * fills in the server port); the bundled web app's config.js overrides the server values at
 * start through YumAppManager. The app keys of the social and pay services are not in the tree,
 * so they are empty (the Tencent Weibo key, read as a number, is 0).
 */
public class AppProps {

	private static AppProps instance;

	private final Properties props = new Properties();

	public static synchronized AppProps singleton() {
		if (instance == null) {
			instance = new AppProps();
		}
		return instance;
	}

	private AppProps() {
		InputStream is = AppProps.class.getResourceAsStream("AppProps.properties");
		try {
			if (is != null) {
				props.load(is);
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String get(String key) {
		return props.getProperty(key, "");
	}

	public String getServerProtocol() {
		return get("protocol");
	}

	public void setServerProtocol(String protocol) {
		// The setters change only this in-memory set; nothing is written back to the resource
		// file.
		props.setProperty("protocol", protocol);
	}

	public String getServerAddress() {
		return get("server");
	}

	public void setServerAddress(String server) {
		props.setProperty("server", server);
	}

	public String getServerPort() {
		return get("port");
	}

	public void setServerPort(String port) {
		props.setProperty("port", port);
	}

	/** protocol://server:port, built from the current values. */
	public String getServerUrl() {
		// The separators are always inserted, so an unset port still leaves a trailing colon.
		return getServerProtocol() + "://" + getServerAddress() + ":" + getServerPort();
	}

	public String getVirtualDir() {
		return get("virtualDirectory");
	}

	public void setVirtualDir(String virtualDir) {
		props.setProperty("virtualDirectory", virtualDir);
	}

	public String getFetchMessageUrl() {
		// Unlike the other getters, there is no default here: a missing key returns null.
		return props.getProperty("fetchMessageUrl");
	}

	public void setFetchMessageUrl(String url) {
		props.setProperty("fetchMessageUrl", url);
	}

	public String getMobiletId() {
		return get("mobiletId");
	}

	public String getDistributeUrl() {
		// The same as getBaseUrl, plus a trailing slash.
		return getServerUrl() + getVirtualDir() + "/";
	}

	/** protocol://server:port{virtualDir}: the base of the server's relative URLs. */
	public String getBaseUrl() {
		return getServerUrl() + getVirtualDir();
	}

	public String getDebugPageUrl() {
		// The debug page path is appended directly after the virtual directory, with no separator
		// added.
		return getServerUrl() + getVirtualDir() + get("debugPage");
	}

	public int getDbVersion() {
		// parseInt throws NumberFormatException when dbVersion is not an integer, including when
		// it is absent.
		return Integer.parseInt(get("dbVersion"));
	}

	public String getWeiboKey() {
		return get("weiboKey");
	}

	public String getWeiboSecretKey() {
		return get("weiboSecretKey");
	}

	public String getWeiboRedirectURL() {
		return get("weiboRedirectURL");
	}

	public String getTecentKey() {
		return get("tencentKey");
	}

	public String getTecentSecret() {
		return get("tencentSecret");
	}

	public String getTencentRedirectURL() {
		return get("tencentRedirectURL");
	}

	/** The QQ (Tencent open platform) app id. */
	public String getTencentAppId() {
		return get("tencentAppId");
	}

	public String getTecentWeiXinKey() {
		return get("tencentWeiXinKey");
	}

	public String getTecentWeiXinSecret() {
		return get("tencentWeiXinSecret");
	}
}
