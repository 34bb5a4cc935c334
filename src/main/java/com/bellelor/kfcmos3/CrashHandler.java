/*
 * Installs itself as the default uncaught-exception handler and remembers the one it replaced. On
 * a crash it writes a timestamped log file with the package, the thread name and the stack trace,
 * then chains to the remembered handler.
 */
package com.bellelor.kfcmos3;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import android.content.Context;

import com.hp.smartmobile.SmartMobile;

/**
 * Writes the stack trace of an uncaught exception into the logs folder, where
 * CrashReportService finds it on the next start, then hands the exception on to the handler
 * that was installed before. Nothing of SmartMobile is touched until a crash happens.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// The check stops a second init from saving this handler as the previous one, which would
		// make it call itself forever.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// Millisecond timestamps keep the files of separate crashes apart.
			File file = new File(SmartMobile.singleton().getLogsFolder(), "crash-"
					+ System.currentTimeMillis() + ".log");
			PrintWriter writer = new PrintWriter(new FileWriter(file));
			writer.println(mContext.getPackageName() + " thread " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
