/*
 * Key-value storage at three lifetimes: string properties in the app's default shared preferences,
 * in-memory properties lost with this instance, and a URL-to-local-file cache kept in its own
 * preferences file. Each persistent call looks up the preferences through the raw Android context
 * and writes with a synchronous commit, so the value is stored when the call returns.
 */
package com.hp.smartmobile.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.service.IStorageManager;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.StorageService;

import java.io.File;
import java.util.HashMap;

public class SmartMobileStorageManager extends SmartMobileService implements
        IStorageManager, StorageService {
    /**
     * Not persisted and not synchronized; cleared only by clearAllMemoryProps or when the instance
     * is discarded.
     */
    private HashMap<String, String> memoryProps = new HashMap<String, String>();

    public SmartMobileStorageManager(IContextable smartMobile) {
        super(smartMobile);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        OnStatusChangeListener listener = getInitializtionListener();
        if (listener != null) {
            listener.onReady(this);
        }
    }

    @Override
    public void setProperty(String propertyName, String value) {
        Context appContext = (Context) this.getContext().getRawContext();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(propertyName, value);
        // commit blocks until written; a null value removes the key in shared preferences.
        editor.commit();
    }

    @Override
    public String getProperty(String propertyName) {
        Context appContext = (Context) this.getContext().getRawContext();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        // Returns null when the key was never stored.
        return sp.getString(propertyName, null);
    }

    @Override
    public void removeProperty(String propertyName) {
        Context appContext = (Context) this.getContext().getRawContext();
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove(propertyName).commit();
    }

    @Override
    public void clearAllProperties() {
        Context appContext = (Context) this.getContext().getRawContext();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = sp.edit();
        // Clears only the default preferences; the cache file and memory properties stay.
        editor.clear();
        editor.commit();
    }

    @Override
    public void setMemoryProp(String key, String value) {
        this.memoryProps.put(key, value);
    }

    @Override
    public String getMemoryProp(String key) {
        return this.memoryProps.get(key);
    }

    @Override
    public void clearAllMemoryProps() {
        this.memoryProps.clear();
    }

    // The file cache: URL -> local file, kept in its own preferences file.
    private SharedPreferences cachePrefs() {
        Context appContext = (Context) this.getContext().getRawContext();
        return appContext.getSharedPreferences("smartmobile_cache", Context.MODE_PRIVATE);
    }

    @Override
    public String getCachedFile(String url) {
        String path = cachePrefs().getString(url, null);
        // A path whose file is gone is treated as a miss and returns null, but the stale entry
        // stays until removeCache or a new put.
        return path != null && new File(path).isFile() ? path : null;
    }

    @Override
    public void putCachedFile(String url, String path) {
        cachePrefs().edit().putString(url, path).commit();
    }

    @Override
    public void removeCache(String url) {
        String path = cachePrefs().getString(url, null);
        if (path != null) {
            // The file is deleted before the entry is removed; a failed delete still drops the
            // entry.
            new File(path).delete();
        }
        cachePrefs().edit().remove(url).commit();
    }

}
