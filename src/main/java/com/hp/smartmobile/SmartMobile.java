package com.hp.smartmobile;

import android.content.Context;
import android.os.Environment;

import com.hp.smartmobile.config.SmartMobileSettings;
import com.hp.smartmobile.domain.Status;
import com.hp.smartmobile.persistance.SMSQLiteOpenHelper;
import com.hp.smartmobile.service.DefaultServiceLocator;
import com.hp.smartmobile.service.SmartMobileService;
import com.hp.smartmobile.service.SmartMobileService.OnStatusChangeListener;
import com.hp.smartmobile.service.impl.SinaWeiboService;
import com.hp.smartmobile.service.impl.SmartMobileAppManager;
import com.hp.smartmobile.service.impl.SmartMobileDownloadManager;
import com.hp.smartmobile.service.impl.SmartMobileResourceManager;
import com.hp.smartmobile.service.impl.SmartMobileStorageManager;
import com.hp.smartmobile.service.impl.SmartMobileUIManager;
import com.hp.smartmobile.service.impl.TencentWeiboService;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.apache.log4j.Level;

/**
 * Main part of the Architecture
 * Extend as required
 *
 */
public class SmartMobile implements OnStatusChangeListener
{
	private IContextable mContext;
	
	private LinkedList<OnStatusChangeListener> mInitListeners = new LinkedList<OnStatusChangeListener>();
	
	/**
	 * Once loading ends, these flags make later registrations replay the outcome.
	 */
	private boolean mIsReady = false;
	
	private boolean mIsFail = false;
	
	private Exception mException;
	
	private SmartMobileSettings mSettings;
	
	private IServiceLocator mServiceLocator;
	
	private SMSQLiteOpenHelper mSMSQLiteOpenHelper;
	
	private WeakReference<IOutput> mStOutput;

	/**
	 * Created lazily. singleton is synchronized so concurrent first calls share one instance.
	 */
	private static SmartMobile sInstance = null;

	public synchronized static SmartMobile singleton()
	{
		if (sInstance == null)
		{
			sInstance = new SmartMobile();
		}

		return sInstance;
	}

	protected SmartMobile()
	{
		
	}
	
	/**
	 * Registers the default services and initializes the framework.
	 * 
	 * @param context
	 * @param settings
	 */
	public void init(IContextable context, SmartMobileSettings settings)
	{
		// These names are the keys used by lookupService elsewhere, such as RESOURCE_SERVICE.
		// Registration precedes loadServices so these services load with the rest.
		DefaultServiceLocator sLocator = new DefaultServiceLocator();
		sLocator.registerService("APP_SERVICE", new SmartMobileAppManager(context, settings));
		sLocator.registerService("DOWNLOAD_SERVICE", new SmartMobileDownloadManager(context));
		sLocator.registerService("RESOURCE_SERVICE", new SmartMobileResourceManager(context, settings));
		sLocator.registerService("UI_SERVICE", new SmartMobileUIManager(context));
		sLocator.registerService("SINA_WEIBO_SERVICE", new SinaWeiboService(context));
		sLocator.registerService("TENCENT_WEIBO_SERVICE", new TencentWeiboService(context));
		sLocator.registerService("STORAGE_SERVICE", new SmartMobileStorageManager(context));
		init(context, settings, sLocator);
	}

	/**
	 * Initializes logging and the database, then loads the services of the given locator.
	 * 
	 * @param context
	 * @param settings
	 * @param serviceLocator
	 */
	public void init(IContextable context, SmartMobileSettings settings, IServiceLocator serviceLocator)
	{
		// Fields must be set first: configLog4j needs mContext for the logs folder, and status
		// callbacks post through mContext.
		this.mContext = context;
		this.mSettings = settings;
		this.mServiceLocator = serviceLocator;

		configLog4j(settings);

		mSMSQLiteOpenHelper = new SMSQLiteOpenHelper(context, settings.getDBName(), settings.getDBVersion());
		
		serviceLocator.loadServices(this);
	}

	/**
	 * @return the serviceLocator
	 */
	public IServiceLocator getServiceLocator()
	{
		return mServiceLocator;
	}

	/**
	 * Clean up after Application termination
	 */
	public void destroy()
	{
		this.mServiceLocator.destroyServices();
	}

	@Override
	public void onStatusChange(final Status status)
	{
		// Listeners are always notified on the UI thread, whatever thread reports the change.
		mContext.runOnUIThread(new Runnable() {
			
			@Override
			public void run()
			{	
				// The lock is reentrant and the loop runs over a copy, so a listener may register or
				// unregister from inside its own callback.
				synchronized (mInitListeners)
				{
					for(OnStatusChangeListener listener : new LinkedList<OnStatusChangeListener>(mInitListeners)){
						listener.onStatusChange(status);
					}
				}
			}
		});
	}

	@Override
	public void onReady(SmartMobileService source)
	{
		mIsReady = true;
		mContext.runOnUIThread(new Runnable() {
			
			@Override
			public void run()
			{
				synchronized (mInitListeners)
				{
					for(OnStatusChangeListener listener : new LinkedList<OnStatusChangeListener>(mInitListeners)){
						// The reporting service is not passed on; listeners receive null.
						listener.onReady(null);
					}
				}
			}
		});
	}

	@Override
	public void onFail(Exception e)
	{
		// Flags are set before posting, so a listener registering now still learns of the failure.
		mIsFail = true;
		mException = e;
		mContext.runOnUIThread(new Runnable() {
			
			@Override
			public void run()
			{
				synchronized (mInitListeners)
				{
					for(OnStatusChangeListener listener : new LinkedList<OnStatusChangeListener>(mInitListeners)){
						listener.onFail(mException);
					}
				}
			}
		});
	}

	public void registerInitializationListener(final OnStatusChangeListener listener)
	{
		synchronized (mInitListeners)
		{
			// A late listener gets the outcome replayed on the UI thread and is still added for
			// later status changes.
			if (mIsReady)
			{
				mContext.runOnUIThread(new Runnable() {
					
					@Override
					public void run()
					{
						listener.onReady(null);
					}
				});
			}
			else if (mIsFail)
			{
				mContext.runOnUIThread(new Runnable() {
					
					@Override
					public void run()
					{
						listener.onFail(mException);
					}
				});
			}
			
			// Duplicates are ignored, so each listener gets each event once.
			if(!mInitListeners.contains(listener))
			{
				mInitListeners.add(listener);
			}
		}
	}

	public SmartMobileSettings getSmartMobileSettings()
	{
		return mSettings;
	}

	public void unRegisterInitializationListener(OnStatusChangeListener listener)
	{
		synchronized (mInitListeners)
		{
			mInitListeners.remove(listener);
		}
	}

	public SMSQLiteOpenHelper getSMSQLiteOpenHelper()
	{
		return mSMSQLiteOpenHelper;
	}
	
	protected void configLog4j(SmartMobileSettings settings)
    {
        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setRootLevel(Level.INFO);
        logConfigurator.setFileName(getLogsFolder() + File.separator + settings.getLogfileName());
        logConfigurator.configure();
    }

	/**
	 * Returns application related external (or internal if not supported) logs file dir.
	 * 
	 * @return full path of debug logs folder
	 */
	public String getLogsFolder()
	{
		Context context = (Context) mContext.getRawContext();
		return createExternalDir(context, "logs", Context.MODE_WORLD_READABLE);
	}
	
	/**
	 * Creates external directory for application data, falling back to the
	 * internal storage of the application.
	 * 
	 * @param context
	 *            context
	 * @param name
	 *            name of dir to create for application requirement
	 * 
	 * @param permission
	 *            permission to set for logs directory
	 * 
	 * @return full path of created dir null if not created successfully
	 */
	private String createExternalDir(final Context context, final String name, final int permission)
	{
		File dir;
		String dirName = null;

		// try to create on external storage
		String state = Environment.getExternalStorageState();
		// External storage is used only when mounted, and getExternalFilesDir may still return
		// null.
		if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state))
		{
			dir = context.getExternalFilesDir(name);
			if (dir != null && dir.exists() && dir.isDirectory())
			{
				// external storage supported, return this
				dirName = dir.getAbsolutePath();
				return dirName;
			}
		}

		// create dir in internal storage of application
		dir = makeInternalDir(context);

		// now create the specific name dir
		dir = new File(dir, name);

		// mkdir, not mkdirs, is enough because getDir has already created the parent.
		if (!dir.exists())
		{
			if (!dir.mkdir())
			{
				dir = null;
			}
		}

		// dir is null only when mkdir failed; the method then returns null.
		if (dir != null)
		{
			int permiss = 1;
			if ((permission & Context.MODE_WORLD_READABLE) != 0)
			{
				permiss += 4;
			}
			if ((permission & Context.MODE_WORLD_WRITEABLE) != 0)
			{
				permiss += 2;
			}
			if (permiss > 1)
			{
				// need to change permissions
				Utils.chmodWithDir("77" + Integer.toString(permiss) + Integer.toString(permiss), dir.getAbsolutePath());
			}

			dirName = dir.getAbsolutePath();
		}

		return dirName;
	}

	/**
	 * Gets application dir in internal storage.
	 * 
	 * @param context
	 *            context
	 * 
	 * @return File object representing internal application dir
	 */
	private File makeInternalDir(final Context context)
	{
		return context.getDir("smartmobile", Context.MODE_PRIVATE);
	}
	
	public void println(final String msg)
	{
		// Posted to the UI thread so outputs such as TextViewOutput touch views there. Nothing is
		// printed while no output is set or after it has been collected.
		mContext.runOnUIThread(new Runnable()
		{

			@Override
			public void run()
			{
				if (mStOutput != null)
				{
					final IOutput out = mStOutput.get();
					if (out != null)
					{
						out.println(msg);
					}
				}
			}
		});
	}

	public void print(final String msg)
	{
		mContext.runOnUIThread(new Runnable()
		{

			@Override
			public void run()
			{
				if (mStOutput != null)
				{
					final IOutput out = mStOutput.get();
					if (out != null)
					{
						out.print(msg);
					}
				}
			}
		});
	}
	
	/**
	 * Held weakly: the caller must keep its own reference, or printing stops once the output is
	 * collected.
	 */
	public void setStandardOutput(IOutput output)
	{
		mStOutput = new WeakReference<IOutput>(output);
	}

}
