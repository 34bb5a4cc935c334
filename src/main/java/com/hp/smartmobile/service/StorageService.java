/*
 * Two key-value stores behind one interface: a URL-to-local-file cache and string properties by
 * key. The cache methods and the property methods are independent of each other.
 */
package com.hp.smartmobile.service;

/**
 * The other versions' name of the storage manager (STORAGE_SERVICE). The file cache maps a URL
 * to the local file it was downloaded to.
 */
public interface StorageService {
	/** The local file of a URL, or null when it has none or the file is gone. */
	public String getCachedFile(String url);

	public void putCachedFile(String url, String path);

	/** Forgets the URL and deletes its local file. */
	public void removeCache(String url);

	public String getProperty(String key);

	public void setProperty(String key, String value);

	public void removeProperty(String key);
}
