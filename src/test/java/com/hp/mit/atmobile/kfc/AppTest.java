package com.hp.mit.atmobile.kfc;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Base of the tests that run the app: Android's part of binding its services before the test,
 * and a fresh process state after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void bindServices() {
		AppDriver.bindServices();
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
