/*
 * Base class for the app tests. For each test, Robolectric creates BindingApplication, which
 * snapshots the live threads and binds the services before the app's own onCreate runs. @Before
 * then waits for the app's services to load. @After first lets the test's leftover work end and
 * then clears the process-wide state, in that order.
 */
package com.hp.mit.atmobile.kfc;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.bellelor.kfcmos3.KFCMos3Application;

/**
 * Base of the tests that run the app: Android's part of binding its services before the app
 * starts them, and a fresh process state after the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTest.BindingApplication.class)
public abstract class AppTest {

	/**
	 * The app's Application; the services it binds while it starts are ready for it first. The
	 * threads it starts from here on are the test's.
	 */
	public static class BindingApplication extends KFCMos3Application {
		@Override
		public void onCreate() {
			// markThreads comes first, so every thread the app's onCreate starts counts as the
			// test's. bindServices must come before super.onCreate, where the app binds its
			// services.
			AppDriver.markThreads();
			AppDriver.bindServices(this);
			super.onCreate();
		}
	}

	/**
	 * The device plays the app's sounds: Robolectric's media player knows none by itself. The test
	 * begins once the app's services have loaded, as its screens after the launcher do.
	 */
	@Before
	public void startApp() {
		// Every media source is reported as 150 ms long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		AppDriver.awaitServices();
	}

	/** What the test left in flight ends with it; then the process state is fresh for the next. */
	@After
	public void resetStatics() {
		// settle runs before resetStatics so that no thread still at work uses the singletons
		// after they are nulled.
		AppDriver.settle();
		AppDriver.resetStatics();
	}
}
