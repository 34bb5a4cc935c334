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

	/** The app's Application; the services it binds while it starts are ready for it first. */
	public static class BindingApplication extends KFCMos3Application {
		@Override
		public void onCreate() {
			AppDriver.bindServices(this);
			super.onCreate();
		}
	}

	/** The device plays the app's sounds: Robolectric's media player knows none by itself. */
	@Before
	public void playSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
	}

	@After
	public void resetStatics() {
		AppDriver.resetStatics();
	}
}
