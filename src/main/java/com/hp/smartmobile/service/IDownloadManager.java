/*
 * Declares downloads of a URL to a save path, with optional POST data and an HTTP method code.
 * Progress is reported to a listener as Download objects, and abort takes the uuid those updates
 * carry.
 */
package com.hp.smartmobile.service;

import com.hp.smartmobile.domain.Download;

public interface IDownloadManager {
	
	/**
	 * These are the values the httpMethod parameter of each download method takes.
	 */
	public static final int HTTP_METHOD_POST = 1;
	public static final int HTTP_METHOD_GET = 2;
	
	public void download(String url, String savePath, DownloadListener listener, String postData, int httpMethod);
	
	public void download(String url, String savePath, DownloadListener listener, String tag, boolean clearCache, String postData, int httpMethod);
	
	public void downloadStream(String url, String savePath, DownloadListener listener, String postData, int httpMethod);
	
	public void downloadStream(String url, String savePath, DownloadListener listener, String tag, boolean clearCache, String postData, int httpMethod);
	
	public void downloadStreamInCaller(String url, String savePath, DownloadListener listener, String postData, int httpMethod);
	
	/**
	 * A download is aborted by the uuid its Download updates carry.
	 */
	public void abort(String uuid);
	
	/**
	 * Receives each status change of a download as a Download object.
	 */
	public interface DownloadListener {
		
		public void onDownloadStatusUpdated(Download download);
	}
}
