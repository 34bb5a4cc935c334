/*
 * Mutable download state. The copy constructor gives listeners a snapshot, so later status or
 * progress changes on the original do not show in it.
 */
package com.hp.smartmobile.domain;

/**
 * State of one download sent to DownloadListener: status 1 pending, 2 progress, 3 done,
 * 4 error, 5 aborted; progress in percent; path of the finished file.
 */
public class Download {

	private String url;
	private String uuid;
	private int status;
	private int progress;
	/**
	 * mimeType and error have setters only.
	 */
	private String mimeType;
	private String error;
	private String path;
	/**
	 * Set through setCheckHeader and copied, but this class has no getter for it.
	 */
	private byte[] checkHeader;

	public Download(String url) {
		this.url = url;
	}

	public Download(Download other) {
		this.url = other.url;
		this.uuid = other.uuid;
		// Field-by-field copy. checkHeader shares the same byte array, so changes to its contents
		// show in both objects.
		this.status = other.status;
		this.progress = other.progress;
		this.mimeType = other.mimeType;
		this.error = other.error;
		this.path = other.path;
		this.checkHeader = other.checkHeader;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setCheckHeader(byte[] checkHeader) {
		this.checkHeader = checkHeader;
	}
}
