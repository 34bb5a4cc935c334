/*
 * Wraps another Apache HttpClient so that a request goes through an HTTP proxy when one applies,
 * then passes the call unchanged to the wrapped client. Each execute overload first calls
 * addProxy, which asks getProxyByHost for a proxy and, if one is found, stores it as the request's
 * default route proxy. The proxy comes from the SmartMobile settings when a custom proxy is
 * enabled, and otherwise from system properties, the platform default proxy or the secure
 * http_proxy setting, in that order. checkNeedProxy skips hosts on a no-proxy list compiled once
 * into mNoProxyHost, and getProxy repeats the same decision for URL connections.
 */
package com.hp.smartmobile.net;

import android.content.Context;
import android.provider.Settings;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.config.SmartMobileSettings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class HttpClientProxy implements HttpClient {
	private final static String TAG = "HttpClientProxy";
	private HttpClient mRawClient;
	private Context mContext;
	/**
	 * Compiled no-proxy patterns, built on the first checkNeedProxy call and reused afterwards, so
	 * later changes to the no-proxy setting are not seen by this instance.
	 */
	private Pattern[] mNoProxyHost;

	public HttpClientProxy(HttpClient client, Context context) {
		mRawClient = client;
		mContext = context;
	}

	/**
	 * When no proxy applies, the request parameters are left untouched, so any proxy already set
	 * on the request stays in place.
	 */
	protected void addProxy(HttpUriRequest request, Context context) {
		URI uri = request.getURI();
		String host = uri.getHost();
		HttpHost p = getProxyByHost(host, context);
		if (p != null) {
			request.getParams().setParameter(
					ConnRouteParams.DEFAULT_PROXY, p);
		}
	}

	/**
	 * Same as the URI form, except that the host comes from the explicit target instead of the
	 * request URI.
	 */
	public void addProxy(HttpHost targetHost, HttpRequest request, Context context) {
		String host = targetHost.getHostName();
		HttpHost p = getProxyByHost(host, context);
		if (p != null) {
			request.getParams().setParameter(
					ConnRouteParams.DEFAULT_PROXY, p);
		}
	}

	protected HttpHost getProxyByHost(String host, Context context) {
		SmartMobileSettings ss = SmartMobile.singleton()
				.getSmartMobileSettings();
		// An enabled custom proxy with a non-empty address takes precedence; if the host is
		// excluded, this returns null without trying the platform sources below.
		if(ss.isCustomProxy() && ss.getProxyAddress().length() > 0){
			if (checkNeedProxy(host)) {
				return new HttpHost(ss.getProxyAddress(), ss.getProxyPort(), "http");
			}
		}else{
			if (checkNeedProxy(host)) {
				String proxyHost = null;
				int prot = 0;
				// Platform sources are tried in order, and the first one with a non-empty host is
				// used; the port is read from that same source, so http.proxyPort has to be set
				// whenever http.proxyHost is.
				if (System.getProperty("http.proxyHost") != null
						&& System.getProperty("http.proxyHost").length() > 0) {
					String port = System.getProperty("http.proxyPort");
					proxyHost = System.getProperty("http.proxyHost");
					prot = Integer.parseInt(port);
				} else if (android.net.Proxy.getDefaultHost() != null
						&& android.net.Proxy.getDefaultHost().length() > 0) {
					proxyHost = android.net.Proxy.getDefaultHost();
					prot = android.net.Proxy.getDefaultPort();
				} else {
					// The secure setting is read as host:port; for example, "gw:8080" gives host
					// gw and port 8080.
					String proxyStr = Settings.Secure.getString(
							context.getContentResolver(), "http_proxy");
					if (proxyStr != null) {
						proxyHost = proxyStr.split(":")[0];
						prot = Integer.parseInt(proxyStr.split(":")[1]);
					}
				}
				if(proxyHost != null && proxyHost.length() > 0){
					return new HttpHost(proxyHost, prot, "http");
				}
				
			}
		}
		return null;
	}

	protected boolean checkNeedProxy(String targetHost) {
		if (mNoProxyHost == null) {
			SmartMobileSettings ss = SmartMobile.singleton()
					.getSmartMobileSettings();
			String st = ss.getNoProxyHost();
			// The setting is a semicolon-separated list. Dots become literal, and each * matches
			// one label of non-dot characters, so "*.intra" matches "api.intra" but not
			// "a.b.intra" or "intra". An empty setting yields a single empty pattern, which
			// matches only an empty host.
			String[] hosts = st.split(";");
			mNoProxyHost = new Pattern[hosts.length];
			for (int i = 0; i < hosts.length; i++) {
				String s = hosts[i].replaceAll("\\.", "\\\\.").replaceAll(
						"\\*", "([^.]+)");
				mNoProxyHost[i] = Pattern.compile(s);
			}
		}
		for(int i=0;i<mNoProxyHost.length;i++){
			Matcher matcher = mNoProxyHost[i].matcher(targetHost);
			// matches() requires the whole host to fit a pattern, so a partial match does not
			// exempt a host from the proxy.
			if(matcher.matches())
				return false;
		}
		return true;
	}
	
	/**
	 * Makes the same decision as getProxyByHost, but returns Proxy.NO_PROXY instead of null when
	 * no proxy applies, so the result can go straight to URL.openConnection.
	 */
	public Proxy getProxy(URL url, Context context) {
		SmartMobileSettings ss = SmartMobile.singleton()
				.getSmartMobileSettings();
		if(ss.isCustomProxy() && ss.getProxyAddress().length() > 0){
			if (checkNeedProxy(url.getHost())) {
				return new Proxy(Proxy.Type.HTTP,
	                    new InetSocketAddress(ss.getProxyAddress(), ss.getProxyPort()));
			}
		}else{
			if (checkNeedProxy(url.getHost())) {
				String proxyHost = null;
				int prot = 0;
				if (System.getProperty("http.proxyHost") != null
						&& System.getProperty("http.proxyHost").length() > 0) {
					String port = System.getProperty("http.proxyPort");
					proxyHost = System.getProperty("http.proxyHost");
					prot = Integer.parseInt(port);
				} else if (android.net.Proxy.getDefaultHost() != null
						&& android.net.Proxy.getDefaultHost().length() > 0) {
					proxyHost = android.net.Proxy.getDefaultHost();
					prot = android.net.Proxy.getDefaultPort();
				} else {
					String proxyStr = Settings.Secure.getString(
							context.getContentResolver(), "http_proxy");
					if (proxyStr != null) {
						proxyHost = proxyStr.split(":")[0];
						prot = Integer.parseInt(proxyStr.split(":")[1]);
					}
				}
				if(proxyHost != null && proxyHost.length() > 0){
					return new Proxy(Proxy.Type.HTTP,
		                    new InetSocketAddress(proxyHost, prot));
				}
			}
		}
		return Proxy.NO_PROXY;
	}
	
	/**
	 * Each execute overload adds the proxy before delegating, using the context given at
	 * construction rather than the HttpContext argument.
	 */
	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException,
			ClientProtocolException {
		addProxy(request, mContext);
		return mRawClient.execute(request);
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		addProxy(request, mContext);
		return mRawClient.execute(request, context);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request)
			throws IOException, ClientProtocolException {
		addProxy(target, request, mContext);
		return mRawClient.execute(target, request);
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		addProxy(request, mContext);
		return mRawClient.execute(request, responseHandler);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException, ClientProtocolException {
		addProxy(target, request, mContext);
		return mRawClient.execute(target, request, context);
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		addProxy(request, mContext);
		return mRawClient.execute(request, responseHandler, context);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		addProxy(target, request, mContext);
		return mRawClient.execute(target, request, responseHandler);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		addProxy(target, request, mContext);
		return mRawClient.execute(target, request, responseHandler, context);
	}

	/**
	 * The connection manager and parameters belong to the wrapped client, so changes made through
	 * them affect that client directly.
	 */
	@Override
	public ClientConnectionManager getConnectionManager() {
		return mRawClient.getConnectionManager();
	}

	@Override
	public HttpParams getParams() {
		return mRawClient.getParams();
	}

	/**
	 * HttpClient declares no close(), so it is looked up by reflection on the wrapped client's
	 * class; failures while invoking it are logged as warnings and not rethrown.
	 */
	public void close() {
		try {
			Method closeMethod = mRawClient.getClass().getMethod("close");
			if (closeMethod != null)
				closeMethod.invoke(mRawClient);
		} catch (NoSuchMethodException e) {
			// a client without close() is left as it is
			getLogger();
		} catch (IllegalArgumentException e) {
			getLogger().warn(e.toString(), e);
		} catch (IllegalAccessException e) {
			getLogger().warn(e.toString(), e);
		} catch (InvocationTargetException e) {
			getLogger().warn(e.toString(), e);
		}
	}
	
	/**
	 * Returns the log4j logger named by TAG, fetched again on each call.
	 */
	private static org.apache.log4j.Logger getLogger(){
		return org.apache.log4j.Logger.getLogger(TAG);
	}
}
