/*
 * Registers the app's services under string keys in DefaultServiceLocator, and the rest of the app
 * reaches them only through lookupService with the same key. For example, MainActivity casts
 * APP_SERVICE to IAppManager and PUSH_SERVICE to IPushService. The constructor builds each service
 * once with the shared context, and the app, resource and push services also get the settings.
 */
package com.bellelor.kfcmos3;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.config.SmartMobileSettings;
import com.hp.smartmobile.service.AlipayManager;
import com.hp.smartmobile.service.DefaultServiceLocator;
import com.hp.smartmobile.service.SmartMobileUtilManager;
import com.hp.smartmobile.service.impl.DeviceMotionServiceImpl;
import com.hp.smartmobile.service.impl.MediaServiceImpl;
import com.hp.smartmobile.service.impl.SinaWeiboService;
import com.hp.smartmobile.service.impl.SiteSocialService;
import com.hp.smartmobile.service.impl.SmartMobileDownloadManager;
import com.hp.smartmobile.service.impl.SmartMobileResourceManager;
import com.hp.smartmobile.service.impl.SmartMobileStorageManager;
import com.hp.smartmobile.service.impl.SmartMobileUIManager;
import com.hp.smartmobile.service.impl.TencentWeiXinService;
import com.hp.smartmobile.service.impl.TencentWeiboService;
import com.bellelor.kfcmos3.push.KFCPushService;
import com.bellelor.kfcmos3.service.CrashReportService;
import com.bellelor.kfcmos3.service.Mos3LogService;
import com.bellelor.kfcmos3.service.Mos3MobiletService;
import com.bellelor.kfcmos3.service.Mos3OtherService;
import com.bellelor.kfcmos3.service.Mos3UsageProfileService;
import com.bellelor.kfcmos3.service.YumAppManager;

import qq.QqService;
import qqpay.QqPayService;

public class Mos3ServiceLocator extends DefaultServiceLocator {

	public Mos3ServiceLocator(IContextable context, SmartMobileSettings settings) {
		// Keys must match exactly the strings used at lookup; MainActivity uses this one to find
		// the installed app by mobilet id.
		registerService("APP_SERVICE", new YumAppManager(context, settings));
		registerService("DOWNLOAD_SERVICE", new SmartMobileDownloadManager(context));
		// MainActivity reads container info from this service, such as device id, container
		// version, screen size and dpi, for both the user record and the usage profile.
		registerService("RESOURCE_SERVICE", new SmartMobileResourceManager(context, settings));
		registerService("UI_SERVICE", new SmartMobileUIManager(context));
		registerService("SINA_WEIBO_SERVICE", new SinaWeiboService(context));
		registerService("TENCENT_WEIBO_SERVICE", new TencentWeiboService(context));
		registerService("TENCENT_WEIXIN_SERVICE", new TencentWeiXinService(context));
		registerService("TENCENT_QQ_SERVICE", new QqService(context));
		registerService("TENCENT_QQPAY_SERVICE", new QqPayService(context));
		// This and the next entry are one class, told apart only by the site name passed in.
		registerService("RENREN_SERVICE", new SiteSocialService(context, "renren"));
		registerService("DOUBAN_SERVICE", new SiteSocialService(context, "douban"));
		registerService("SMARTMOBILEALIPAY_MANAGER", new AlipayManager(context));
		registerService("SMARTMOBILEUTIL_MANAGER", new SmartMobileUtilManager(context));
		registerService("STORAGE_SERVICE", new SmartMobileStorageManager(context));
		registerService("LOG_SERVICE", new Mos3LogService(context));
		registerService("MOBILET_SERVICE", new Mos3MobiletService(context));
		registerService("OTHER_SERVICE", new Mos3OtherService(context));
		// MainActivity uses this one for beginTrack in onResume, trackPage on each finished page
		// and endTrack in onPause.
		registerService("USAGEPROFILE_SERVICE", new Mos3UsageProfileService(context));
		registerService("CRASH_REPORT_SERVICE", new CrashReportService(context));
		registerService("DEVICE_MOTION_SERVICE", new DeviceMotionServiceImpl(context));
		registerService("MEDIA_SERVICE", new MediaServiceImpl(context));
		// MainActivity asks this service for the current push and clears that push after firing
		// the page event.
		registerService("PUSH_SERVICE", new KFCPushService(context, settings));
	}
}
