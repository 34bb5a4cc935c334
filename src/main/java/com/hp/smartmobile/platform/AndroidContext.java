/*
 * Adapts an Android Context to IContextable by exposing the application context and posting
 * runnables to the main thread's queue.
 */
package com.hp.smartmobile.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hp.smartmobile.IContextable;

public class AndroidContext implements IContextable {

    private Context mApplication;
    private Handler mHandler;

    public AndroidContext(Context context) {
        // The application context is stored instead of the passed one, so an Activity handed in is
        // not held.
        mApplication = context.getApplicationContext();
        // Always execute this on the main thread
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public Object getRawContext() {
        return mApplication;
    }

    @Override
    public void runOnUIThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public void runOnUIThreadDelayed(Runnable runnable, int delayMillis) {
        // delayMillis is widened to long, and the runnable runs on the main thread once at least
        // that delay has passed.
        mHandler.postDelayed(runnable, delayMillis);
    }


}
