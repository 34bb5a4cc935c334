/*
 * Ties the SmartMobile singleton to the process lifetime: it is initialized with default settings
 * on create and its services are destroyed before terminating.
 */
package com.hp.smartmobile;

import android.app.Application;

import com.hp.smartmobile.config.SmartMobileSettings;
import com.hp.smartmobile.platform.AndroidContext;

/**
 * Defines the Application level.
 * 
 */
public class SmartMobileApplication extends Application {

	@Override
	public void onCreate()
	{
		super.onCreate();	
		SmartMobile.singleton().init(new AndroidContext(this), new SmartMobileSettings());
	}
	
	@Override
	public void onTerminate()
	{
		SmartMobile.singleton().destroy();
		super.onTerminate();
	}
}
