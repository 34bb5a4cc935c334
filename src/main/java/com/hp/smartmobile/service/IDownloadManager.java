package com.hp.smartmobile.service;

import com.hp.smartmobile.domain.Download;

public interface IDownloadManager {
	
	/**
	 * Codes passed as httpMethod: 1 for POST, 2 for GET.
	 */
	public static final int HTTP_METHOD_POST = 1;
	public static final int HTTP_METHOD_GET = 2;
	
	public void download(String url, String savePath, DownloadListener listener, String tag, int httpMethod);
	
	public void download(String url, String savePath, DownloadListener listener, String tag, boolean clearCache, String query, int httpMethod);
	
	public void downloadStream(String url, String savePath, DownloadListener listener, String tag, int httpMethod);
	
	public void downloadStream(String url, String savePath, DownloadListener listener, String tag, boolean clearCache, String query, int httpMethod);
	
	public void downloadStreamInCaller(String url, String savePath, DownloadListener listener, String tag, int httpMethod);
	
	/**
	 * Aborting is by URL, so a download is identified by its URL rather than its tag.
	 */
	public void abort(String url);
	
	public interface DownloadListener {
		
		public void onDownloadStatusUpdated(Download run);
	}
}
