/*
 * Robolectric tests for the launch screen and the first-run guide, on a 360 x 640 dp screen at
 * density 2. MainActivity must start HomeActivity, finish itself and leave DisplayScaler with a
 * scale that later sizes convert through. GuidePageActivity must keep its enabled dot and dot
 * widths in step with the pager's page. It opens home either from its go button or from a drag
 * past the last page, which needs the glowing edge-effect shadow on newer SDKs.
 */
package com.bellelor.android.superkfc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.LinearLayout;

import com.hp.mit.atmobile.kfc.AppDriver;
import com.hp.mit.atmobile.kfc.AppTest;
import com.hp.mit.atmobile.kfc.R;

import util.DisplayScaler;

/** The other version's launch screen and first-run guide, on a 360 x 640 dp screen at density 2. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreensTest extends AppTest {

	/**
	 * Consumes the next started-activity intent, so a second call sees only a later start; returns
	 * null when none is pending.
	 */
	private static String started() {
		Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void theLaunchScreenSetsTheScaleAndOpensHome() {
		MainActivity main = AppDriver.start(MainActivity.class, new Intent());
		assertEquals(HomeActivity.class.getName(), started());
		assertTrue(main.isFinishing());
		// 360 / 320 of the design width, 640 / 568 of its height, at 2 px a dp
		assertEquals(2.25f, DisplayScaler.getScale(main), 0.001f);
		// Sizes and margins are multiplied by the scale: 8 × 2.25 = 18 px and 100 × 2.25 = 225 px.
		assertEquals(18, DisplayScaler.sizePx(8, main));
		assertEquals(225, DisplayScaler.marginPx(100, main));
	}

	@Test
	public void theGuidePagesWithItsDotsAndGoOpensHome() {
		GuidePageActivity guide = AppDriver.start(GuidePageActivity.class, new Intent());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.ll_points);
		assertEquals(3, pager.getAdapter().getCount());
		// The dot of the current page is enabled and 18 px wide; the other dots are disabled and
		// 14 px wide.
		assertTrue(dots.getChildAt(0).isEnabled());
		assertEquals(18, dots.getChildAt(0).getLayoutParams().width);

		// Stepping to the last page moves the enabled dot to it but starts nothing; only the go
		// button or a pull past the end opens home.
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		assertFalse(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		assertTrue(dots.getChildAt(2).isEnabled());
		assertEquals(14, dots.getChildAt(1).getLayoutParams().width);
		assertEquals(18, dots.getChildAt(2).getLayoutParams().width);
		assertEquals(null, started());

		guide.findViewById(R.id.amt_viewpager_tv_go).performClick();
		// The start of home is posted rather than immediate, so a short idle must run before it
		// appears.
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(HomeActivity.class.getName(), started());
		assertTrue(guide.isFinishing());
	}

	/** Robolectric turns edge effects off; this one glows as a device's does. */
	@Implements(value = EdgeEffect.class, minSdk = 31)
	public static class GlowingEdgeEffect {
		/**
		 * Reporting the glow behaviour keeps the pager's edge effect active on SDK 31 and later,
		 * so a drag past the last page registers as an edge pull.
		 */
		@Implementation
		protected int getCurrentEdgeEffectBehavior() {
			return 0; // EdgeEffect.TYPE_GLOW
		}
	}

	@Test
	@Config(shadows = GlowingEdgeEffect.class)
	public void pullingPastTheLastPageOpensHome() {
		GuidePageActivity guide = AppDriver.start(GuidePageActivity.class, new Intent());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// Jumps to the last page without a smooth scroll, so the drag starts from a settled page.
		pager.setCurrentItem(2, false);
		ShadowLooper.idleMainLooper();
		// A leftward drag from 80% to 20% of the width on the last page; home is not started until
		// the looper idles.
		drag(pager, 0.8f, 0.7f, 0.6f, 0.4f, 0.2f);
		assertEquals(null, started());
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(HomeActivity.class.getName(), started());
		assertTrue(guide.isFinishing());
	}

	/** A finger moving left across the view through the given fractions of its width. */
	private static void drag(View v, float... xs) {
		// A shared down time, with each move 20 ms after the previous one, along the vertical
		// middle. No ACTION_UP is sent, so the gesture is left open.
		long down = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, v.getWidth() * xs[0], y, 0));
		for (int i = 1; i < xs.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, v.getWidth() * xs[i], y, 0));
		}
	}
}
