/*
 * Keeps the registry of installed mobile apps: an in-memory map mirrors the rows of the app table,
 * which onCreate loads and seeds from bundled assets when the table is empty. upgradeApp builds an
 * AppUpgradeTask that downloads an archive in the calling thread, unzips it to a temporary folder,
 * copies the app's directory into the apps path and persists the new status. cancelAppUpgrade only
 * raises a flag on the running task, which is read on the next download callback. Listener
 * callbacks are posted to the UI thread, while app status changes go straight to the DAO.
 */
package com.hp.smartmobile.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.Utils;
import com.hp.smartmobile.config.SmartMobileSettings;
import com.hp.smartmobile.domain.App;
import com.hp.smartmobile.domain.AppMeta;
import com.hp.smartmobile.domain.ContainerInfo;
import com.hp.smartmobile.domain.Download;
import com.hp.smartmobile.domain.ServerInfo;
import com.hp.smartmobile.domain.ServiceInfo;
import com.hp.smartmobile.domain.Status;
import com.hp.smartmobile.persistance.AppDao;
import com.hp.smartmobile.persistance.SMAppDao;
import com.hp.smartmobile.persistance.SMSQLiteOpenHelper;
import com.hp.smartmobile.service.AppService;
import com.hp.smartmobile.service.IAppManager;
import com.hp.smartmobile.service.IDownloadManager;
import com.hp.smartmobile.service.IResourceManager;
import com.hp.smartmobile.service.SmartMobileService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class SmartMobileAppManager extends SmartMobileService implements IAppManager, AppService 
{
	private static final String TAG = "SmartMobileAppManager";
	
	/**
	 * Created in onCreate, so every method that persists needs onCreate to have run first.
	 */
	private AppDao mAppDao;
	private SmartMobileSettings mSettings;
	private IDownloadManager mDownloadManager;
	
	/**
	 * Keyed by app id and guarded by this object's lock; it holds the same App instances that
	 * AppUpgradeTask mutates and writes back.
	 */
	private HashMap<String, App> mMobiApps = new HashMap<String, App>();
	// Concurrent, so a cancel reaches the task without the lock an upgrade holds while it downloads.
	private Map<String, AppUpgradeTask> mMobiUpgrades = new ConcurrentHashMap<String, AppUpgradeTask>();
	
	/**
	 * Ready flags set by setAppReady; an id never set reads as not ready.
	 */
	private HashMap<String, Boolean> mapAppsReady = new HashMap<String, Boolean> ();
	
	public SmartMobileAppManager (IContextable context, SmartMobileSettings settings) 
	{
		super(context);
		mSettings = settings;
	}
	

	
	@Override
	protected void onCreate() 
	{
		// The listener only gets progress messages and a final onReady call; when it is null,
		// initialisation still runs.
		OnStatusChangeListener listener = getInitializtionListener();
		if (mAppDao == null) 
		{	
			
			if (listener != null) 
			{
				Status status = new Status();
				status.setMessage("Init app table");
				listener.onStatusChange(status);			
			}
			
			SMSQLiteOpenHelper dbHelper = SmartMobile.singleton().getSMSQLiteOpenHelper();
			mAppDao = new SMAppDao(dbHelper);
		}
		
		// Every stored row is cached before the empty check, so default apps are installed only on
		// a first run with no rows at all.
		List<App> apps = mAppDao.findAll();	
		for (App app : apps) 
		{
			mMobiApps.put(app.getId(), app);
		}
		
		if (apps.size() == 0) 
		{
			installDefaultApps();
		}
		
		if (listener != null) 
		{
			listener.onReady(this);
		}	
	}

	/**
	 * Registers an app that has no local copy yet: status 1 and version "0" are the same values
	 * removeApp restores, and the language comes from the container. Ids already in the map are
	 * left untouched, so a repeated call writes no duplicate row.
	 */
	public synchronized void initApp(AppMeta meta) 
	{
		String mobiId = meta.getAppId();
		if (!mMobiApps.containsKey(mobiId)) 
		{
			App app = new App();
			app.setId(mobiId);
			app.setLabel(meta.getAppName());
			app.setDescription(meta.getDescription());
			IResourceManager resMgr = (IResourceManager)SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");	
			app.setLang(resMgr.getContainerInfo().getContainerLanguage());
			app.setStatus(1);
			app.setVersion("0");
			
			mAppDao.insert(app);
			mMobiApps.put(mobiId, app);
		}		
	}

	/**
	 * Runs the whole download and install in the caller's thread while holding this object's lock,
	 * so other synchronized calls wait until it finishes. It does nothing when no download service
	 * is found, when an upgrade for the same id is already registered, or when the URL is empty.
	 */
	public void upgradeApp(AppMeta meta, UpgradeListener listener, int method) 
	{
		synchronized (this) 		
		{
			SmartMobile env = SmartMobile.singleton();

			if (mDownloadManager == null) 
			{
				mDownloadManager = (IDownloadManager)env.getServiceLocator().lookupService("DOWNLOAD_SERVICE");
			}

			if (mDownloadManager != null) 
			{
				String mobiId = meta.getAppId();

				if (!mMobiApps.containsKey(mobiId)) 
				{
					// Creates the local row first, so the map lookup below always returns an app
					// for this id.
					initApp(meta);
				}

				App app = mMobiApps.get(mobiId);

				String url = getDownloadUrl(app, meta);
				
				if (!mMobiUpgrades.containsKey(mobiId) &&  
						(url != null && url.length() != 0)) 
				{
					AppUpgradeTask task = new AppUpgradeTask(app, meta, method);
					mMobiUpgrades.put(mobiId, task);	
					IResourceManager resMgr= (IResourceManager)SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
					// The app's files end up in a directory under the apps path that is named
					// after the app id.
					String targetPath = resMgr.getServiceInfo().getAppsPath() + File.separator + mobiId;
					
					task.upgrade(targetPath, listener);
					
					synchronized (this) 
					{
						// Unregisters the task once upgrade returns, so a later upgradeApp for the
						// same id can start again.
						mMobiUpgrades.remove(mobiId);						
					}
				} 
			}
		}

	}

	/**
	 * Returns KEEP_CURRENT only for a known app whose local and remote versions parse to equal
	 * floats, for example "1.2" and "1.20". Apps not yet registered always fall through to the
	 * container checks. Version strings that are not numbers make Float.parseFloat throw out of
	 * this method.
	 */
	public synchronized int checkAppNeedUpgrade(AppMeta meta) 
	{
		int toUpdate;		
		
		String mobiId = meta.getAppId();
		if (mMobiApps.containsKey(mobiId)) 
		{			
			App app = mMobiApps.get(mobiId);
			
			String remotever = meta.getLatestVersion();
			String localver = app.getVersion();
			
			float rver = Float.parseFloat(remotever);
						
			float lver = Float.parseFloat(localver);
			
			// already the latest version
			if (rver == lver) 
			{			
				return KEEP_CURRENT;
			}
		}
		
		// check SMContainer version
		IResourceManager resMgr = (IResourceManager)SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
		ContainerInfo cinfo = resMgr.getContainerInfo();
		
		String lcverStr = cinfo.getContainerVersion();
		String rmcverStr = meta.getMinContainerVersion();
		
		float lcver = Float.parseFloat(lcverStr);
		// Starting from the container's own version means a missing or unparsable minimum counts
		// as satisfied.
		float rmcver = lcver;
					
		Gson gson = new Gson();
		Type type_map = new TypeToken<Map<String, String>>(){}.getType();

		try
		{
			// Both container fields are JSON objects with an "android" key; Gson returns null for
			// a null string, which makes containsKey throw, and the catch then keeps the default.
			Map<String, String> values = gson.fromJson(rmcverStr, type_map);
			if (values.containsKey("android")) 
			{
				rmcver = Float.parseFloat(values.get("android")); 	
			}

		} catch (Exception e) 
		{	
			getLogger().warn(e.toString(), e);
		}
				
			
		// the container meets the minimum version
		if (lcver >= rmcver) 
		{		
			String rcverStr = meta.getContainerVersion(); 	
			// When no "android" entry is found, rcver stays 0 and cannot exceed a positive local
			// version, so the result falls back to NEED_MOBI_UPGRADE.
			float rcver = 0;
			
			try 
			{
				Map<String, String> values = gson.fromJson(rcverStr, type_map);
				if (values.containsKey("android"))
				{
					rcver = Float.parseFloat(values.get("android")); 
				}

			} catch (Exception e) 
			{
				getLogger().warn(e.toString(), e);
			}
			
			if (rcver > lcver) 
			{
				toUpdate = NEED_CONTINER_UPGRADE;
			} else 
			{
				toUpdate = NEED_MOBI_UPGRADE;
			}
		} else 
		{
			toUpdate = MUST_CONTINER_UPGRADE;
		}
		
		return toUpdate;
	}

	/**
	 * Returns a new array copied under the lock, so a caller can iterate it while the map changes.
	 */
	public synchronized App[] listApps() 
	{
		Collection<App> values = mMobiApps.values();
		App[] apps = new App[values.size()];
		values.toArray(apps);
		return apps;
	}

	public synchronized App getApp(String id) 
	{
		return mMobiApps.containsKey(id) ? mMobiApps.get(id) : null;
	}

	/**
	 * Its result is passed to the download manager with the URL; in this class it is always null.
	 */
	protected String getPostData(App app, AppMeta meta) 
	{
		return null;
	}

	/**
	 * Not synchronized, so it can run while upgradeApp holds the lock; it only sets a flag, and
	 * the download is stopped on its next status callback.
	 */
	public void cancelAppUpgrade(String mobiAppId) 
	{
		AppUpgradeTask task = mMobiUpgrades.get(mobiAppId);
		if (task != null) 
		{
			task.abort();
		}
	}
	
	/**
	 * The same diff-download endpoint is used for every app; it is built from the protocol, root
	 * and port of the resource service's server info.
	 */
	protected String getDownloadUrl(App app, AppMeta meta) 
	{
		IResourceManager resMgr = (IResourceManager)SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
		ServerInfo serverInfo = resMgr.getServerInfo();		
		return serverInfo.getServerProtocal()+"://"+serverInfo.getServerRoot()+":"+serverInfo.getServerPort()+"/mobile/api/mobi/downloadDiff";
	}
	
	/**
	 * Deletes the app's directory and resets it to status 1 and version "0", as initApp creates
	 * it. If the map holds a different instance under the same id, that instance is the one reset
	 * and persisted.
	 */
	public synchronized void removeApp(App app) 
	{
		IResourceManager resMgr = (IResourceManager)SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
		File appsDir = new File(resMgr.getServiceInfo().getAppsPath());
		File appDir = new File(appsDir, app.getId());	
		Utils.delFileRecursively(appDir);
	
		app.setStatus(1);
		app.setVersion("0");
		
		if (mMobiApps.containsKey(app.getId())) 
		{
			app = mMobiApps.get(app.getId());
			app.setVersion("0");
		}
		
		setAppStatus(app, 1);
	}

	/**
	 * Carries one upgrade from the download through to the database update. mUrl and mPostData are
	 * fixed at construction, and mIsInit records whether the app had status 1 at that time, which
	 * decides what status a failed or cancelled upgrade restores.
	 */
	private class AppUpgradeTask 
	{
		private App mMobiApp;
		private String mUrl;
		private String mPostData;
		private AppMeta mMeta;

		private boolean mIsInit;
		/**
		 * Atomic because abort is called from another thread while download callbacks read the
		 * flag.
		 */
		private AtomicBoolean mAborted = new AtomicBoolean(false);
		
		private int method;

		public AppUpgradeTask(App app, AppMeta meta, int method) 
		{
			mMobiApp = app;
			mUrl = getDownloadUrl(app, meta);
			mPostData = getPostData(app, meta);
			mMeta = meta;
			mIsInit = (app.getStatus() == 1);
			this.method = method;
		}
		
		public void upgrade(final String target, final UpgradeListener listener) 
		{
			// Status 2 marks the app as upgrading, in memory and in the table, before any network
			// work.
			mMobiApp.setStatus(2);		
			mAppDao.update(mMobiApp);
	
			// step 1: rt notify status changed
			getContext().runOnUIThread(new Runnable() 
			{
				public void run() 
				{
					if (listener != null) 
					{
						listener.onStatusChange(mMobiApp, UpgradeListener.STATUS_UPGRADING, null);
					}
				}
				
			});
			
			
			// step 2: start download first
			IResourceManager resMgr = (IResourceManager)SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
			// Callbacks arrive on the download's thread and do the unzip and copy there; only
			// listener notifications are moved to the UI thread.
			mDownloadManager.downloadStreamInCaller(mUrl, resMgr.getServiceInfo().getDownloadPath(), new IDownloadManager.DownloadListener() 
			{
				
				@Override
				public void onDownloadStatusUpdated(final Download download) 
				{
					// Aborting asks the manager to stop the download, but the rest of this same
					// callback still runs; the unzip branch checks the flag again.
					if (mAborted.get()) 
					{
						mDownloadManager.abort(download.getUuid());
					}
					
					if (2 == download.getStatus()) 
					{	
						if (listener != null) 
						{							
							getContext().runOnUIThread(new Runnable () 
							{

								@Override
								public void run() 
								{
									// Download progress is scaled into the 0 to 90 range, with
									// integer division: 50 becomes 45 and 55 becomes 49. The
									// remaining 10 percent covers installation.
									listener.onProgressUpdated(mMobiApp, download.getProgress() * 9 / 10);
								}
								
							});
				
						}
					
					} else if (3 == download.getStatus()) 
					{
						// step 3: unzip & install
						if (listener != null) 
						{
							getContext().runOnUIThread(new Runnable() 
							{

								@Override
								public void run() 
								{
									listener.onProgressUpdated(mMobiApp, 90);
									
								}
								
							});
						}						
						
						boolean isContinue = true;
						String file = download.getPath();	
						
						if (isContinue) 
						{
							IResourceManager resMgr= (IResourceManager)SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
							ServiceInfo serviceInfo = resMgr.getServiceInfo();
							// The archive is unzipped into a folder named after the download's
							// uuid inside the download path, so concurrent downloads do not share
							// a temp folder.
							String ziptmp = serviceInfo.getDownloadPath() + File.separator + download.getUuid() + "_temp";
							
							// if not abort
							if (!mAborted.get()) 
							{
								try 
								{
									Utils.unzipFile(file, ziptmp);
								} catch (IOException e)
								 {
									isContinue = false;
									getLogger().warn(e.toString(), e);
									
									// A failed first install goes back to status 1; a failed
									// upgrade of an installed app goes back to status 3, so the
									// old copy stays usable.
									if (mIsInit) 
									{
										mMobiApp.setStatus(1);
									} else
									{
										mMobiApp.setStatus(3);
									}
									SmartMobileAppManager.this.mAppDao.update(mMobiApp);

									// rt notify status changed
									if (listener != null) 
									{
										getContext().runOnUIThread(new Runnable() 
										{

											@Override
											public void run() 
											{
												listener.onStatusChange(mMobiApp, UpgradeListener.STATUS_ERROR, "unzip error");	
												
											}
											
										});
									}
									
								}
							}
							
							// if not abort
							if (!mAborted.get()) 
							{
								if (isContinue) 
								{
									
									File ziptmpFile = new File(ziptmp);
									// listFiles returns null when the temp folder is missing or
									// unreadable, which is treated as an unzip failure.
									File[] children = ziptmpFile.listFiles();
									// if unzip succeedly
									if (children != null) 
									{
										// step 4: copy
										File targetFile = new File(target);
										for (File child : children) 
										{
											if (child.isDirectory()) 
											{
												// Only a top-level directory whose name starts with
												// the app id is installed; other entries in the
												// archive are ignored.
												if (child.getName().indexOf(mMobiApp.getId()) == 0) 
												{
													if (Utils.copyOrCoverDirectory(child, targetFile)) 
													{
														try 
														{
															// Reads the app's metadata from the copied directory
															// into mMobiApp; an exception here becomes a "read
															// info fail" error.
															App.readInfoFromDir(targetFile, mMobiApp);
															mMobiApp.setPath(targetFile.getAbsolutePath());
															mMobiApp.setStatus(3);	
															long updateTime = System.currentTimeMillis();
															mMobiApp.setUpdateTime(updateTime);
															SmartMobileAppManager.this.mAppDao.update(mMobiApp);
															
															// rt notify status changed
															if (listener != null) 
															{
																getContext().runOnUIThread(new Runnable() 
																{
																	@Override
																	public void run() 
																	{
																		listener.onStatusChange(mMobiApp, UpgradeListener.STATUS_DONE, null);
																	}
																	
																});
															}
															
														} catch (Exception e) 
														{
															getLogger().warn(e.toString(), e);
															isContinue = false;
														}
														
													} else 
													{
														isContinue = false;
													}
													
													if (!isContinue) 
													{
														if (mIsInit) 
														{
															mMobiApp.setStatus(1);
														} else 
														{
															mMobiApp.setStatus(3);
														}
														
														SmartMobileAppManager.this.mAppDao.update(mMobiApp);
														
														// rt notify status changed
														if (listener != null) 
														{
															getContext().runOnUIThread(new Runnable() 
															{
																@Override
																public void run() 
																{
																	listener.onStatusChange(mMobiApp, UpgradeListener.STATUS_ERROR, "read info fail");	
																	
																}
																
															});
														}
													} 
													// Stops after the first matching directory, so at
													// most one directory is installed per download.
													break;
												}
											} 
										}
									} else 
									{
										if (listener != null) 
										{
											getContext().runOnUIThread(new Runnable() 
											{
												@Override
												public void run() 
												{
													listener.onStatusChange(mMobiApp, UpgradeListener.STATUS_ERROR, "read unzip temp error");	
													
												}
												
											});
											
										}
									}
									
								
									// step 5: clear temp unzip folder
									Utils.delFileRecursively(ziptmpFile);
								}
							
								
							}  else 
							{
								// Reached when an abort arrives while the unzip runs: the previous
								// status is restored and the listener sees a cancel, not an error.
								if (mIsInit) 
								{
									mMobiApp.setStatus(1);
								} else
								{
									mMobiApp.setStatus(3);
								}
								SmartMobileAppManager.this.mAppDao.update(mMobiApp);
								
								if (listener != null) 
								{
									getContext().runOnUIThread(new Runnable()
									{
										@Override
										public void run() 
										{
											listener.onStatusChange(mMobiApp, UpgradeListener.STATUS_CANCEL, null);	
										}
									});	
								}
							}						
						}
						
						// step 6: delete update file
						new File(file).delete();			
						
						
						
					} else if (5 == download.getStatus()) 
					{	
						// Status 5 from the download manager is reported as a cancel, and status 4
						// below as a download error; both restore the same previous status.
						if (mIsInit) 
						{
							mMobiApp.setStatus(1);
						} else 
						{
							mMobiApp.setStatus(3);
						}
						SmartMobileAppManager.this.mAppDao.update(mMobiApp);
						
						// rt notify status changed
						if (listener != null) 
						{
							getContext().runOnUIThread(new Runnable()
							{
								@Override
								public void run() 
								{
									listener.onStatusChange(mMobiApp, UpgradeListener.STATUS_CANCEL, null);	
								}
							});	
						}
					} else if (4 == download.getStatus()) 
					{
						if (mIsInit) 
						{
							mMobiApp.setStatus(1);
						} else
						{
							mMobiApp.setStatus(3);
						}
						SmartMobileAppManager.this.mAppDao.update(mMobiApp);
						
						// rt notify status changed
						if (listener != null) 
						{
							getContext().runOnUIThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									listener.onStatusChange(mMobiApp, UpgradeListener.STATUS_ERROR, "download error");	
									
								}
							});
							
						}
					}
				}
			}, mPostData, method);		
		}
		
		public void abort() 
		{
			mAborted.set(true);
		}
	}

	
	/**
	 * Writes the status to the table immediately; callers need onCreate to have created the DAO.
	 */
	public void setAppStatus(App app, int status)
	{
		app.setStatus(status);		
		mAppDao.update(app);
	}
	

	public void setAppReady(String mobiAppId, boolean ready) 
	{	
		mapAppsReady.put(mobiAppId, ready);
	}


	public boolean isAppReady(String mobiAppId) 
	{
		Boolean ready  = mapAppsReady.get(mobiAppId);
		return ready!=null?ready.booleanValue():false;
	}
	
	
	// copy default apps from the package dir in assets
	public synchronized void installDefaultApps() 
	{	
		OnStatusChangeListener listener = getInitializtionListener();

		if (listener != null) 
		{
			Status status = new Status();
			status.setMessage("Start install default apps");
			listener.onStatusChange(status);			
		}
			
		// These defaults are used only when no settings object was given.
		String pkgDir = "smartMobile";
		String ext = "amr";
		if (mSettings != null) 
		{
			pkgDir = mSettings.getPackageDir();
			ext = mSettings.getPackageExt();
		}
		
		Context appContext = (Context)getContext().getRawContext();

		try 
		{
			String[] assets = appContext.getAssets().list(pkgDir);

			IResourceManager resMgr = (IResourceManager)SmartMobile.singleton().getServiceLocator().lookupService("RESOURCE_SERVICE");
			File appsDir = new File(resMgr.getServiceInfo().getAppsPath());
				
			for (int i = 0; i < assets.length; i++) 
			{			
				App tmpApp = new App();
				String name = assets[i];
				// Each archive is unzipped into its own temp folder beside the apps, named after
				// the asset, for example "demo.amr_temp".
				File zipTarget = new File(appsDir, name + "_temp");	
					
				if (assets[i].endsWith("." + ext)) 
				{
					if (listener != null) 
					{
						Status status = new Status();
						status.setMessage("Install default app:" + name);
						listener.onStatusChange(status);			
					}
					
					
					InputStream is = appContext.getAssets().open(pkgDir + File.separator + name);
					ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
					
					File tmp = zipTarget;
					
					try 
					{
						// The id is cleared before reading, so an empty id afterwards means the
						// archive held no readable app info and is skipped.
						tmpApp.setId("");
						
						Utils.unzipStream(zis, zipTarget.getAbsolutePath());
						App.readInfoFromDir(tmp, tmpApp);
						
						
						if (TextUtils.isEmpty(tmpApp.getId())) 
						{
							Utils.delFileRecursively(tmp);
						} else 
						{
							this.getLogger().debug(zipTarget.getAbsolutePath());
							File[] children = tmp.listFiles();						
							if (children != null) 
							{
								for (int j = 0; j < children.length; j++) 
								{
									File child = children[j];
									
									// As in an upgrade, only the first directory whose name starts
									// with the app id is copied to the apps path under that id,
									// inserted into the table and cached.
									if (child.isDirectory() && child.getName().startsWith(tmpApp.getId())) 
									{								
										File tDir = new File(appsDir, tmpApp.getId());
										Utils.copyOrCoverDirectory(child, tDir);
										this.getLogger().debug(tDir.getAbsolutePath());
										
										// set new path in app info
										tmpApp.setStatus(3);
										tmpApp.setPath(tDir.getAbsolutePath());
										long updateTime = System.currentTimeMillis();
										tmpApp.setUpdateTime(updateTime);
										mAppDao.insert(tmpApp);
										mMobiApps.put(tmpApp.getId(), tmpApp);
										break;
									}
								}	
							} else {
								this.getLogger().error("install default app fail:"+pkgDir + File.separator + name);
								if (listener != null)
								{
									Status status = new Status();
									status.setMessage("Install default app fail:" + name);
									listener.onStatusChange(status);	
								}
							}
							
						}
						
					} catch (Exception  e) 
					{
						this.getLogger().error("install default app fail:"+pkgDir + File.separator + name);
						if (listener != null)
						{
							Status status = new Status();
							status.setMessage("Install default app fail:" + name);
							listener.onStatusChange(status);	
						}
					} finally 
					{
						// The temp folder is removed whether the install succeeded, was skipped or
						// threw.
						Utils.delFileRecursively(tmp);
					}
					
				}
			}
		} catch (IOException e) 
		{
			// An error listing the asset folder ends the whole scan; errors for a single archive
			// are caught inside the loop, so the scan goes on with the next one.
			this.getLogger().error(e.toString());
		}
	}


	private Logger getLogger() 
    {
        return Logger.getLogger(TAG);
    }
}
