/*
 * Collects device, app, storage-path and server details on demand and caches each bundle after
 * first use. getContainerInfo reads locale, package version, device token, model, OS version,
 * screen metrics and a MAC address, and sorts the device into phone or pad by screen size class
 * and physical size. getServiceInfo creates working folders, preferring app-specific external
 * storage and falling back to a private internal directory, then copies social-platform keys from
 * the settings. getServerInfo copies protocol, host and port from the settings. The setters
 * replace any cached bundle, so later getters return whatever was set.
 */
package com.hp.smartmobile.service.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.Utils;
import com.hp.smartmobile.config.SmartMobileSettings;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.domain.ServerInfo;
import com.hp.smartmobile.domain.ServiceInfo;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.ResourceService;
import com.hp.smartmobile.service.SmartMobileService;

import java.io.File;
import java.util.Locale;

import org.apache.log4j.Logger;

public class SmartMobileResourceManager extends SmartMobileService implements
        IResourceManager, ResourceService {
    private static final String TAG = "SmartMobileResourceManager";
    private ContainerInfo containerInfo;
    private ServiceInfo serviceInfo;
    private ServerInfo serverInfo;
    private SmartMobileSettings settings;

    public SmartMobileResourceManager(IContextable smartMobile, SmartMobileSettings settings) {
        super(smartMobile);
        this.settings = settings;
    }

    /**
     * Only notifies the initialization listener, if one is set.
     */
    @Override
    protected void onCreate() {
        OnStatusChangeListener listener = getInitializtionListener();
        if (listener != null) {
            listener.onReady(this);
        }
    }

    /**
     * Inches of diagonal; compared squared against the sum of squared side lengths in inches.
     */
    private static final int TABLET_MIN_SIZE = 7;
    /**
     * Pixel thresholds for the longer and shorter screen sides, applied after the sides are
     * swapped into order.
     */
    private static final int TABLET_MIN_WIDTH = 1024;
    private static final int TABLET_MIN_HEIGHT = 600;

    /**
     * Small and normal size classes are phones and any class above large is a pad; only the large
     * class is measured.
     */
    private boolean checkDeviceIsPhone(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        } else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            WindowManager wmanager = (WindowManager) context.getSystemService(Context
                    .WINDOW_SERVICE);
            Display display = wmanager.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            float physical_height = dm.heightPixels;
            float physical_width = dm.widthPixels;

            // Pixels divided by dots per inch gives inches, squared for a Pythagorean diagonal;
            // e.g. 1280 px at 160 dpi is 8 in, and 800 px at 160 dpi is 5 in, giving 64 + 25 = 89,
            // which is not below 49.
            float physical_x = physical_height / dm.ydpi;
            physical_x *= physical_x;

            float physical_y = physical_width / dm.xdpi;
            physical_y *= physical_y;

            float physical_size = physical_x + physical_y;

            if (physical_size < (TABLET_MIN_SIZE * TABLET_MIN_SIZE)) {
                return true;
            }

            // make the width the longer side
            if (physical_width < physical_height) {
                // Arithmetic swap without a temporary: with height 1280 and width 800 it yields
                // width 1280 and height 800.
                physical_height += physical_width;
                physical_width = physical_height - physical_width;
                physical_height -= physical_width;
            }

            // Continuing the example, 1280 >= 1024 and 800 >= 600, so the device counts as a pad;
            // a 7-inch screen at 800 by 480 would be a phone.
            if (physical_width >= TABLET_MIN_WIDTH && physical_height >= TABLET_MIN_HEIGHT) {
                return false;
            }
            return true;
        }

        return false;
    }

    @Override
    public ContainerInfo getContainerInfo() {
        // Built once; a value given to setContainerInfo is never rebuilt.
        if (containerInfo == null) {
            Context appContext = (Context) this.getContext().getRawContext();

            ContainerInfo info = new ContainerInfo();
            info.setContainerLanguage(Locale.getDefault().getLanguage());
            String containerVersion = "";
            try {
                PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),
                        PackageManager.GET_META_DATA);
                containerVersion = pi.versionName;
                info.setContainerVersion(containerVersion);
            } catch (PackageManager.NameNotFoundException e) {
                getLogger().error(e.toString());
            }

            Context context = (Context) this.getContext().getRawContext();
            String deviceId = Utils.getDeviceToken(context);

            info.setDeviceId(deviceId);
            if (checkDeviceIsPhone(appContext)) {
                info.setDeviceType("phone");
            } else {
                info.setDeviceType("pad");
            }
            String deviceModel = android.os.Build.MODEL;
            info.setDeviceModel(deviceModel);

            info.setOsLanguage(Locale.getDefault().getLanguage());
            info.setOsVersion(android.os.Build.VERSION.RELEASE);
            info.setOsVersionCode(android.os.Build.VERSION.SDK);
            // Raw pixel counts in the current orientation, so X and Y swap if first read in
            // landscape.
            info.setScreenX(appContext.getResources().getDisplayMetrics().widthPixels);
            info.setScreenY(appContext.getResources().getDisplayMetrics().heightPixels);
            info.setDpi(appContext.getResources().getDisplayMetrics().densityDpi);

            String mac = getLocalMacAddress((Context) this.getContext().getRawContext());
            // An empty or null MAC is replaced by the device id, so the field always holds some
            // identifier.
            if (TextUtils.isEmpty(mac)) {
                mac = info.getDeviceId();
            }
            info.setMacAddress(mac);
            this.containerInfo = info;
        }
        return this.containerInfo;
    }

    @Override
    public ServiceInfo getServiceInfo() {
        // Calling this creates the download, temp and apk folders as a side effect of first use.
        if (serviceInfo == null) {
            ServiceInfo serviceInfo = new ServiceInfo();

            // 下载文件存储路径位置
            String downloadPath = createDownloadFolder();
            getLogger().debug("Create download path:" + downloadPath);
            // May be null when both external and internal creation fail.
            serviceInfo.setDownloadPath(downloadPath);

            serviceInfo.setSinaWeiboAppKey(settings.getSinaWeiboAppKey());
            serviceInfo.setSinaWeiboAppSecret(settings.getSinaWeiboAppSecret());
            serviceInfo.setTencentWeiboAppId(settings.getTencentWeiboAppKey());
            serviceInfo.setTencentWeiboAppSecret(settings
                    .getTencentWeiboAppSecret());
            serviceInfo.setTencentWeiboRedirectUri(settings.getTencentWeiboRedirectUri());
            serviceInfo.setSinaWeiboRedirectUri(settings.getSinaWeiboRedirectUri());
            // Only composes the path of "apps" under the internal directory; this method does not
            // create that folder.
            String appsPath = createAppsFolder();
            getLogger().debug("Create apps path:" + appsPath);
            serviceInfo.setAppsPath(appsPath);

            String tempPath = createTempFolder();
            getLogger().debug("Create temp path:" + tempPath);
            serviceInfo.setTempPath(tempPath);

            String apkPath = createApkDirFolder();
            getLogger().debug("Create apk path:" + apkPath);
            serviceInfo.setApkDirPath(apkPath);

            serviceInfo.setTencentWeiXinAppId(settings.getTencentWeiXinAppId());
            serviceInfo.setTencentWeiXinAppSecret(settings.getTencentWeiXinAppSecret());
            this.serviceInfo = serviceInfo;
        }

        return serviceInfo;
    }

    // externalFilesDir
    // ───Android
    // └───data
    // ├───<<package_name>>
    // │ ├───cache
    // │ └───files
    // │ ├───downloads
    // │ └───...

    /**
     * create download folder in "files" folder of app container.<br>
     * 1) STORAGE EXTERNAL: context.getExternalFilesDir().<br>
     * 2) STORAGE INTERNAL: context.getDir() and then create a
     * sub-directory("downloads") under it.<br>
     *
     * @return the path string if success, else null.
     */
    private String createDownloadFolder() {
        // Mode 0 means no permission change when the internal fallback is used.
        Context appContext = (Context) this.getContext().getRawContext();
        return createExternalDir(appContext, "downloads", 0);
    }

    private String createTempFolder() {
        Context appContext = (Context) this.getContext().getRawContext();
        return createExternalDir(appContext, "tmp", 0);
    }

    private String createApkDirFolder() {
        Context appContext = (Context) this.getContext().getRawContext();
        // In the internal fallback this mode leads to a chmod making the folder readable by
        // others.
        return createExternalDir(appContext, "apk", Context.MODE_WORLD_READABLE);
    }

    private String createAppsFolder() {
        Context appContext = (Context) this.getContext().getRawContext();
        File internalDir = makeInternalDir(appContext);
        return internalDir.getAbsolutePath() + File.separator + "apps";
    }

    /**
     * Returns an absolute path, or null when neither location yields a directory.
     */
    private String createExternalDir(Context context, String dirName, int mode) {
        String dir = null;
        String storeState = Environment.getExternalStorageState();
        // External storage is used only when mounted and when getExternalFilesDir returns an
        // existing directory; otherwise the method falls through to internal storage.
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(storeState)) {
            File externalDir = context.getExternalFilesDir(dirName);
            if (externalDir != null && externalDir.exists() && externalDir.isDirectory()) {
                dir = externalDir.getAbsolutePath();
            }
        }
        if (dir == null) {
            getLogger().warn("Create external dir fail!");
            File internalDir = makeInternalDir(context);
            File newDir = new File(internalDir, dirName);
            // An existing folder is reused; otherwise mkdir creates one level, relying on getDir
            // having created the parent.
            if (newDir.exists() || newDir.mkdir()) {
                dir = newDir.getAbsolutePath();
                int readableMode = Context.MODE_WORLD_READABLE;
                int workableMode = Context.MODE_WORLD_WRITEABLE;
                // Starts as the execute bit for others; each world-access flag in mode adds its
                // permission bit.
                int cmd = 1;

                if ((mode & readableMode) != 0) {
                    cmd += 4;
                }
                if ((mode & workableMode) != 0) {
                    cmd += 2;
                }
                if (cmd > 1) {
                    // For the apk folder, readable adds 4 so cmd is 5 and the mode string is
                    // "7755"; with mode 0 cmd stays 1 and no chmod runs.
                    String setMode = "77" + Integer.toString(cmd)
                            + Integer.toString(cmd);
                    Utils.chmodWithDir(setMode, newDir.getAbsolutePath());
                }
            } else {
                dir = null;
                getLogger().error("Create internal dir fail!");
            }
        }
        return dir;
    }

    // A.getDir() -> /data/data/<package_name>/app_<name>
    // B.deleteFile() -> /data/data/<package_name>/files/[FILENAME]
    private File makeInternalDir(Context context) {
        // getDir creates the directory if needed, under the app_ prefix, and keeps it private to
        // the app.
        return context.getDir("smartmobile", Context.MODE_PRIVATE);
    }

    public String getLocalMacAddress(Context context) {
        return Utils.getLocalMacAddress(context);
    }

    @Override
    public ServerInfo getServerInfo() {
        // Protocol and host are set only when the settings hold non-empty text, so ServerInfo
        // keeps its own defaults otherwise; the port is always copied.
        if (serverInfo == null) {
            ServerInfo serverInfo = new ServerInfo();

            String protocal = settings.getServerProtocol();
            if (!TextUtils.isEmpty(protocal)) {
                serverInfo.setServerProtocal(protocal);
            }

            String url = settings.getServerHost();
            if (!TextUtils.isEmpty(url)) {
                serverInfo.setServerRoot(url);
            }

            int port = settings.getServerPort();
            serverInfo.setServerPort(port);
            this.serverInfo = serverInfo;
        }
        return this.serverInfo;
    }

    public void setContainerInfo(ContainerInfo containerInfo) {
        this.containerInfo = containerInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    private static Logger getLogger() {
        return Logger.getLogger(TAG);
    }
}
