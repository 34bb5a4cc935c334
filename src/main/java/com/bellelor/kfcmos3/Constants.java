/*
 * Holds shared strings used across the app: broadcast actions and their extra keys, service names,
 * fixed device descriptors, server URL paths and local directories. The device fields are read
 * from android.os.Build when the class loads. CRASH_DIR asks the framework singleton for its logs
 * folder at that same moment, so the singleton must be ready before Constants is first used. INIT
 * does nothing.
 */
package com.bellelor.kfcmos3;

import android.content.Context;
import android.os.Build;

import com.hp.smartmobile.SmartMobile;

public class Constants {

	public static final String ACTION_SERVICES_READY = "com.bellelor.mos.atmobile.intent.action.SERVICES_READY";
	public static final String ACTION_UPGRADE_NO_NEED = "com.bellelor.mos.atmobile.intent.action.ACTION_UPGRADE_NO_NEED";
	public static final String ACTION_CHECK_UPGRADE_FAIL = "com.bellelor.mos.atmobile.intent.action.ACTION_CHECK_UPGRADE_FAIL";
	
	/**
	 * Moblite更新进度变化的广播消息
	 */
	public static final String ACTION_MOBLITET_UPGRADE_PROGRESS_UPDATED = "com.bellelor.mos.atmobile.intent.action.MOBLITET_UPGRADE_PROGRESS_UPDATED";
	/**
	 * Receivers must read these extras through the constants, because the string values of the
	 * status and error keys differ from the constant names.
	 */
	public static final String MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_REQUEST = "MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_REQUEST";
	public static final String MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_PERCENT = "MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_PERCENT";
	public static final String MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_STATUS = "MOBLITET_UPGRADE_STATUS_CHANGED_EXTRA_STATUS";
	public static final String MOBLITET_UPGRADE_PROGRESS_UPDATED_EXTRA_ERROR = "MOBLITET_UPGRADE_STATUS_CHANGED_EXTRA_ERROR";
	/**
	 * Values for the STATUS extra: 0 while upgrading, 1 when completed, 2 when failed.
	 */
	public static final int MOBLITET_UPGRADE_STATUS_UPGRADING = 0;
	public static final int MOBLITET_UPGRADE_STATUS_COMPLETED = 1;
	public static final int MOBLITET_UPGRADE_STATUS_FAILED = 2;

	/**
	 * 通知升级资源的广播消息
	 */
	public static final String ACTION_UPGRADE_RESOURCE = "com.bellelor.mos.atmobile.intent.action.ACTION_UPGRADE_RESOURCE";
	/**
	 * 完成资源更新的广播消息
	 */
	public static final String ACTION_RESOURCE_UPGRADE_DONE = "com.bellelor.mos.atmobile.intent.action.ACTION_RESOURCE_UPGRADE_DONE";
	
	/**
	 * 资源更新失败的广播消息
	 */
	public static final String ACTION_RESOURCE_UPGRADE_FAIL = "com.bellelor.mos.atmobile.intent.action.ACTION_RESOURCE_UPGRADE_FAIL";

	/**
	 * 用户取消升级的广播消息
	 */
	public static final String ACTION_UPGRADE_APK_CANCEL_BY_USER = "com.bellelor.mos.atmobile.intent.action.ACTION_UPGRADE_APK_CANCEL_BY_USER";
	
	/**
	 * 变更语言的广播消息
	 */
	public static final String ACTION_CHANGE_LOCALE = "com.bellelor.mos.action.change_locale";
	
	/**
	 * 通知重启系统的广播消息
	 */
	public static final String ACTION_RESTART = "com.bellelor.mos.action.restart";

	public static final String MOBILET_SERVICE = "MOBILET_SERVICE";
	public static final String LOG_SERVICE = "LOG_SERVICE";
	public static final String USAGEPROFILE_SERVICE = "USAGEPROFILE_SERVICE";
	public static final String CRASH_REPORT_SERVICE = "CRASH_REPORT_SERVICE";
	public static final String OTHER_SERVICE = "OTHER_SERVICE";
	
	public static final String DEVICE_TYPE = "Phone";
	public static final String DEVICE_OS = "Android";
	/**
	 * MODEL and MANUFACTURER are read once at class load; AsynSubmitCrash copies these two,
	 * DEVICE_OS and DEVICE_TYPE into every crash report.
	 */
	public static final String DEVICE_MODEL = android.os.Build.MODEL;
	public static final String DEVICE_MANUFACTURER = android.os.Build.MANUFACTURER;
	/**
	 * Holds the SDK level number as text, such as "19", not the release name that AsynSubmitCrash
	 * sends as deviceOsVersion.
	 */
	public static final String DEVICE_OS_VERSION = "" + android.os.Build.VERSION.SDK_INT;
	
	/**
	 * These relative paths share the "/mas/mobile" prefix that the crash upload appends to the
	 * server base URL.
	 */
	public static final String URL_PATH_MOBILET_META = "/mas/mobile/mobiletMetaByServer";
	public static final String INVOKE_SERVICE_PATH = "/mas/mobile/invokeService";
	public static final String DOWNLOAD_URL_PATH = "/mas/mobile/invokeStream";
	
	/**
	 * These paths have no leading slash, so java.io.File resolves them against the process working
	 * directory. They are not final and can be reassigned at runtime.
	 */
	public static String TEMP_DIR = "sdcard/com.bellelor.mos.kfc/temp";
	public static String DOWNLOAD_DIR = "sdcard/com.bellelor.mos.kfc/download";
	/**
	 * Evaluated in the static initialiser and not final, so it keeps the folder the singleton
	 * reported when the class loaded unless it is reassigned.
	 */
	public static String CRASH_DIR = SmartMobile.singleton().getLogsFolder();
	
	/**
	 * Empty; calling it has no effect beyond loading the class.
	 */
	public static void INIT(Context ctx) {
	}
	
}
