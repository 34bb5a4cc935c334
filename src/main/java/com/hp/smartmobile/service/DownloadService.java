/*
 * Download contract that fetches url to savePath and reports to the listener, with optional post
 * data and an int that selects the HTTP method.
 */
package com.hp.smartmobile.service;

/**
 * The other versions' name of the download manager (DOWNLOAD_SERVICE).
 */
public interface DownloadService {
	public void download(String url, String savePath, IDownloadManager.DownloadListener listener, String postData,
			int httpMethod);
}
