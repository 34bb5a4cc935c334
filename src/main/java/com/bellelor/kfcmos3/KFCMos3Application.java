/*
 * Sets up process-wide state before any activity runs. It installs the crash handler, copies keys
 * and the database version from AppProps into a SmartMobileSettings, and initializes the
 * SmartMobile singleton with a Mos3ServiceLocator built from the same context and settings.
 * onTerminate tears that singleton down.
 */
package com.bellelor.kfcmos3;

import android.app.Application;

import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.config.SmartMobileSettings;
import com.hp.smartmobile.platform.AndroidContext;

public class KFCMos3Application extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		CrashHandler catchHandler= CrashHandler.getInstance();
		// Installed before the SmartMobile setup below, so it is already in place while that setup
		// runs.
		catchHandler.init(this);
		
		AndroidContext context = new AndroidContext(this);
		SmartMobileSettings smartMobileSetting = new SmartMobileSettings();
		smartMobileSetting.setSinaWeiboAppKey(AppProps.singleton().getWeiboKey());
		smartMobileSetting.setSinaWeiboAppSecret(AppProps.singleton().getWeiboSecretKey());
		smartMobileSetting.setSinaWeiboRedirectUri(AppProps.singleton().getWeiboRedirectURL());
		smartMobileSetting.setTencentWeiboAppKey(AppProps.singleton().getTecentKey());
		smartMobileSetting.setTencentWeiboAppSecret(AppProps.singleton().getTecentSecret());
		smartMobileSetting.setTencentWeiboRedirectUri(AppProps.singleton().getTencentRedirectURL());
		smartMobileSetting.setDBVersion(AppProps.singleton().getDbVersion());
		// MainActivity reads this flag through getSmartMobileSettings(); with it off, no debug
		// console is added and the app's index is loaded instead of the debug page.
		smartMobileSetting.setDebugMode(false);
		smartMobileSetting.setTencentWeiXinAppId(AppProps.singleton().getTecentWeiXinKey());
		smartMobileSetting.setTencentWeiXinAppSecret(AppProps.singleton().getTecentWeiXinSecret());
		// The locator gets the same settings object, so the services it builds see the keys set
		// above.
		SmartMobile.singleton().init(context, smartMobileSetting,
				new Mos3ServiceLocator(context, smartMobileSetting));
	}

	@Override
	public void onTerminate() {
		SmartMobile.singleton().destroy();
		super.onTerminate();
	}
}
