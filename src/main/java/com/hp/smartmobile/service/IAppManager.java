package com.hp.smartmobile.service;

import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.AppMeta;

public interface IAppManager {

	/**
	 * Upgrade kinds as int codes 0 to 3. upgradeApp takes an int upgradeType and
	 * checkAppNeedUpgrade returns an int.
	 */
	public static final int KEEP_CURRENT = 0;
	public static final int NEED_MOBI_UPGRADE = 1;
	public static final int MUST_CONTINER_UPGRADE = 2;
	public static final int NEED_CONTINER_UPGRADE = 3;


	/**
	 * get the total apps
	 * @return
	 */
	public App[] listApps();

	/**
	 * get the app by the id
	 * @param id
	 * @return
	 */
	public App getApp(String id);

	/**
	 * Init the app to the current system.
	 * @param appMeta
	 */
	public void initApp(AppMeta appMeta);

	/**
	 * Remove the app.
	 * @param app
	 */
	public void removeApp(App app);

	/**
	 *
	 * @param app
	 * @param status
	 */
	public void setAppStatus(App app, int status);

	/**
	 * The ready flag is keyed by app id, not by App object.
	 */
	public void setAppReady(String id, boolean isReady);

	public boolean isAppReady(String id);

	/**
	 *
	 * @param to
	 * @param listener
	 * @param upgradeType
	 */
	public void upgradeApp(AppMeta to, UpgradeListener listener, int upgradeType);

	public void cancelAppUpgrade(String id);

	/**
	 * install default apps in assets
	 */
	public void installDefaultApps();

	/**
	 * check current app and the to app, see if any container upgrade needed.
	 * @param to
	 * @return
	 */
	public int checkAppNeedUpgrade(AppMeta to);

	public interface UpgradeListener {
		/**
		 * Status codes for onStatusChange. Negative values mean error or cancel; positive values
		 * mean in progress or done.
		 */
		public static final int STATUS_UPGRADING = 2;
		public static final int STATUS_DONE = 3;
		public static final int STATUS_ERROR = -2;
		public static final int STATUS_CANCEL = -1;

		public void onStatusChange(App app, int status, String msg);
		public void onProgressUpdated(App app, int progress);
	}

}
