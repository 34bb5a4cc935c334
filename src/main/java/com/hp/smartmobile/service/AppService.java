/*
 * Single lookup contract that returns the App for an id.
 */
package com.hp.smartmobile.service;

import com.hp.smartmobile.domain.App;

/**
 * The other versions' name of the app manager (APP_SERVICE).
 */
public interface AppService {
	public App getApp(String id);
}
