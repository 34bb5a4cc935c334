/*
 * Shows a five-page swipe guide in a ViewPager and then opens MainActivity. onCreate first sorts
 * the screen into a size class and works out a scale factor and density, and initViews then builds
 * each page once, sizing text by dp and image buttons by a width-scaled dp. GuidePagerAdapter
 * serves these cached views through getPageView. On each page change, onPageSelected plays the new
 * page's entrance animations, hides the old page's views, moves the dot indicator and records the
 * new index. The go button shows only on the last page, and it and that page's start area both
 * open MainActivity and finish this activity; Back needs two presses within two seconds to exit.
 */
package com.bellelor.brandkfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import util.DisplayScaler;
import com.hp.mit.atmobile.kfc.R;

/**
 * Turns off lint's new-API check for the whole activity, including its nested classes.
 */
@SuppressLint("NewApi")
public class GuidePageActivity extends Activity implements
		OnPageChangeListener {

	/**
	 * Pager that shows the five cached page views; GuidePagerAdapter feeds it and this activity
	 * listens to its page changes.
	 */
	private ViewPager viewPager;
	/**
	 * Row of indicator dots; initViews and updatePoints index its children by page position, so it
	 * needs a child for each of the positions 0 to 4.
	 */
	private LinearLayout pointsLayout;
	/**
	 * Index of the page on screen. onPageSelected reads it as the page being left before
	 * overwriting it, and its start value 0 makes the guide open on the first page.
	 */
	private int currentPage = 0;
	/**
	 * Shown only by animatePage5; initViews and the other four animate methods set it invisible.
	 */
	Button goMainButton;
	/**
	 * The five page views are built once by buildPage1 to buildPage5 with sizes fixed for this
	 * screen, then reused by the adapter and the animate and hide methods through getPageView.
	 */
	View firstPageView;
	View secondPageView;
	View thirdPageView;
	View fourthPageView;
	View fifthPageView;
	/**
	 * Flag that holds 0 or 1, raised by buildPage4 when the fourth page's stacked heights exceed
	 * the screen height; only the NORMAL branch of buildPage4 reads it, and no code sets it back
	 * to 0.
	 */
	private int contentOverflow = 0;
	/**
	 * Size class set by initScreenMetrics; each page builder picks its branch from it, comparing
	 * with ==.
	 */
	private ScreenSize screenSize;
	/**
	 * Screen height in physical pixels; the 1280 start value is replaced by the display height in
	 * initScreenMetrics before buildPage4 compares against it.
	 */
	private int screenHeight = 1280;
	/**
	 * Extra multiplier used by scaleToScreen: 1 on LSMALL and SMALL screens, a width ratio on
	 * NORMAL screens.
	 */
	private float scaleFactor;
	/**
	 * Display density from the resources; both dpToPx and scaleToScreen multiply by it, so it must
	 * be set before any page is built.
	 */
	private float density;
	/**
	 * Time window, 2000 ms, in which a second Back press closes the activity.
	 */
	long exitIntervalMillis = 2000L;
	/**
	 * Time of the last Back press that showed the toast; starting at 0 puts the first press far
	 * outside the window.
	 */
	long lastBackPressTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState){
		// The superclass must run before the content view is set, as Activity requires.
		super.onCreate(savedInstanceState);
		// This layout must contain viewpager, ll_points and bt_gomain, which initViews looks up by
		// id.
		setContentView(R.layout.amt_activity_splash_viewpager);
		// Must run before initViews, because every page builder reads screenSize, scaleFactor and
		// density.
		initScreenMetrics();
		initViews();
	}

	private void initScreenMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills metrics with the current display size in pixels; the width is used only for the
		// NORMAL scale factor and the height is stored in screenHeight.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int tempWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// classify the screen by its height in dp
		if (DisplayScaler.pxToDp(GuidePageActivity.this, screenHeight) < 425) {
			// A height that converts to under 425 is LSMALL; a scale factor of 1 makes
			// scaleToScreen give the same result as dpToPx.
			screenSize = ScreenSize.LSMALL;
			scaleFactor = 1;
		}
		else if (DisplayScaler.pxToDp(GuidePageActivity.this, screenHeight) < 520) {
			screenSize = ScreenSize.SMALL;
			scaleFactor = 1;
		}
		else {
			screenSize = ScreenSize.NORMAL;
			// The converted width is divided by 320, so a width that converts to 360 gives 1.125
			// and one that converts to 400 gives 1.25, enlarging every scaleToScreen size by that
			// ratio.
			scaleFactor = (float) (DisplayScaler.pxToDp(GuidePageActivity.this, tempWidth) / 320.0);
		}
		density = getResources().getDisplayMetrics().density; // 屏幕密度（0.75 / 1.0 / 1.5）
	}

	/**
	 * Transfer the pixel to current screen size
	 */
	private int scaleToScreen(int pixel) {
		// The half is added before the scale factor is applied, then the product is truncated:
		// with density 2 and scaleFactor 1.125, 320 gives (640 + 0.5) * 1.125 = 720.56, so 720;
		// with scaleFactor 1 it matches dpToPx.
		return (int) (scaleFactor * (pixel * density + 0.5f));
	}

	/**
	 * Transfer dp to px
	 */
	private int dpToPx(int dp) {
		// Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: 122 dp
		// at density 1.5 gives 183.5, so 183; at density 0.75 it gives 92.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Build first page view.
	 */
	private void buildPage1() {
		// Only the first call builds and sizes the page; later calls keep the existing view, whose
		// sizes were fixed by the metrics at build time.
		if (firstPageView == null) {
			// Inflated with no parent; GuidePagerAdapter attaches it to the pager later in
			// instantiateItem.
			firstPageView = getLayoutInflater().inflate(
					R.layout.amt_activity_1, null);
			// Only the rl_level1 height and the two text bottom margins depend on the screen class
			// here; the image sizes after the branches apply to all three classes.
			if (screenSize == ScreenSize.NORMAL) {
				final RelativeLayout rl_level1 = (RelativeLayout) firstPageView
						.findViewById(R.id.rl_level1);
				// The cast needs rl_level1's parent in the layout to be a LinearLayout, since the
				// inflater gives each child the layout-params type of its parent; any other parent
				// throws ClassCastException.
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				// This block is 50 scaled units high on NORMAL screens, but only 1 on SMALL and
				// LSMALL.
				linearParams1.height = scaleToScreen(50);
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) firstPageView
						.findViewById(R.id.tx_1);
				// LayoutParams here is RelativeLayout.LayoutParams from the import, so tx_1 and
				// tx_2 must sit directly in a RelativeLayout.
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				// Text sizes use dpToPx rather than scaleToScreen, so they ignore the width ratio;
				// the bottom margins are 122 and 92 on NORMAL and drop by 40 dp for each smaller
				// class.
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(122);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) firstPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(92);
				tx_2.setLayoutParams(layoutParams3);
			}
			else if (screenSize == ScreenSize.SMALL) {
				final RelativeLayout rl_level1 = (RelativeLayout) firstPageView
						.findViewById(R.id.rl_level1);
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				linearParams1.height = scaleToScreen(1);
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) firstPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(82);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) firstPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(52);
				tx_2.setLayoutParams(layoutParams3);
			}
			else if (screenSize == ScreenSize.LSMALL) {
				final RelativeLayout rl_level1 = (RelativeLayout) firstPageView
						.findViewById(R.id.rl_level1);
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				linearParams1.height = scaleToScreen(1);
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) firstPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(42);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) firstPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(12);
				tx_2.setLayoutParams(layoutParams3);
			}
			/**
			 * revise level3 images
			 */
			final RelativeLayout rl_level3 = (RelativeLayout) firstPageView
					.findViewById(R.id.rl_level3);
			// The image area is 320 by 300 scaled units on every class; at density 2 and
			// scaleFactor 1.125 its width is 720 px.
			LinearLayout.LayoutParams linearParams2 = (LinearLayout.LayoutParams) rl_level3
					.getLayoutParams();
			linearParams2.width = scaleToScreen(320);
			linearParams2.height = scaleToScreen(300);
			rl_level3.setLayoutParams(linearParams2);

			final ImageButton ib_channel7 = (ImageButton) firstPageView
					.findViewById(R.id.ib_channel7);
			// Each button is placed by width, height and top and left margins inside rl_level3,
			// all through scaleToScreen, so the arrangement keeps its proportions as the scale
			// factor changes.
			LayoutParams layoutParams5 = (LayoutParams) ib_channel7
					.getLayoutParams();
			layoutParams5.width = scaleToScreen(94);
			layoutParams5.height = scaleToScreen(125);
			layoutParams5.topMargin = scaleToScreen(157);
			layoutParams5.leftMargin = scaleToScreen(112);
			ib_channel7.setLayoutParams(layoutParams5);

			final ImageButton ib_channel1 = (ImageButton) firstPageView
					.findViewById(R.id.ib_channel1);
			LayoutParams layoutParams6 = (LayoutParams) ib_channel1
					.getLayoutParams();
			layoutParams6.width = scaleToScreen(129);
			layoutParams6.height = scaleToScreen(146);
			layoutParams6.topMargin = scaleToScreen(40);
			layoutParams6.leftMargin = scaleToScreen(24);
			ib_channel1.setLayoutParams(layoutParams6);

			final ImageButton ib_channel2 = (ImageButton) firstPageView
					.findViewById(R.id.ib_channel2);
			LayoutParams layoutParams7 = (LayoutParams) ib_channel2
					.getLayoutParams();
			layoutParams7.width = scaleToScreen(125);
			layoutParams7.height = scaleToScreen(109);
			layoutParams7.topMargin = scaleToScreen(92);
			layoutParams7.leftMargin = scaleToScreen(180);
			ib_channel2.setLayoutParams(layoutParams7);

			final ImageButton ib_channel6 = (ImageButton) firstPageView
					.findViewById(R.id.ib_channel6);
			LayoutParams layoutParams8 = (LayoutParams) ib_channel6
					.getLayoutParams();
			layoutParams8.width = scaleToScreen(106);
			layoutParams8.height = scaleToScreen(94);
			layoutParams8.topMargin = scaleToScreen(206);
			layoutParams8.leftMargin = scaleToScreen(22);
			ib_channel6.setLayoutParams(layoutParams8);
		}
	}

	/**
	 * Build second page view.
	 */
	private void buildPage2() {
		// Same build-once guard as buildPage1; a second call leaves the sized view untouched.
		if (secondPageView == null) {
			secondPageView = getLayoutInflater().inflate(
					R.layout.amt_activity_2, null);

			// On page two the rl_level1 block is 70 units on NORMAL and 20 on SMALL and LSMALL;
			// the text margins follow the same 122/92, 82/52, 42/12 pattern.
			if (screenSize == ScreenSize.NORMAL) {
				final RelativeLayout rl_level1 = (RelativeLayout) secondPageView
						.findViewById(R.id.rl_level1);
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				linearParams1.height = scaleToScreen(70);
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) secondPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(122);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) secondPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(92);
				tx_2.setLayoutParams(layoutParams3);
			}
			else if (screenSize == ScreenSize.SMALL) {
				final RelativeLayout rl_level1 = (RelativeLayout) secondPageView
						.findViewById(R.id.rl_level1);
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				linearParams1.height = scaleToScreen(20);
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) secondPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(82);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) secondPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(52);
				tx_2.setLayoutParams(layoutParams3);
			}
			else if (screenSize == ScreenSize.LSMALL) {
				final RelativeLayout rl_level1 = (RelativeLayout) secondPageView
						.findViewById(R.id.rl_level1);
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				linearParams1.height = scaleToScreen(20);
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) secondPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(42);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) secondPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(12);
				tx_2.setLayoutParams(layoutParams3);
			}

			// The image area and its three buttons below are the same for every screen class.
			final RelativeLayout rl_level3 = (RelativeLayout) secondPageView
					.findViewById(R.id.rl_level3);
			LinearLayout.LayoutParams linearParams2 = (LinearLayout.LayoutParams) rl_level3
					.getLayoutParams();
			linearParams2.width = scaleToScreen(320);
			linearParams2.height = scaleToScreen(300);
			rl_level3.setLayoutParams(linearParams2);

			final ImageButton ib_channel1 = (ImageButton) secondPageView
					.findViewById(R.id.ib_channel1);
			// The three buttons stack down the image area, each starting about where the one above
			// ends: top margins 1, 93 and 185 against heights of 93, 93 and 112.
			LayoutParams layoutParams5 = (LayoutParams) ib_channel1
					.getLayoutParams();
			layoutParams5.width = scaleToScreen(267);
			layoutParams5.height = scaleToScreen(93);
			layoutParams5.topMargin = scaleToScreen(1);
			ib_channel1.setLayoutParams(layoutParams5);

			final ImageButton ib_channel2 = (ImageButton) secondPageView
					.findViewById(R.id.ib_channel2);
			LayoutParams layoutParams6 = (LayoutParams) ib_channel2
					.getLayoutParams();
			layoutParams6.width = scaleToScreen(268);
			layoutParams6.height = scaleToScreen(93);
			layoutParams6.topMargin = scaleToScreen(93);
			ib_channel2.setLayoutParams(layoutParams6);

			final ImageButton ib_channel6 = (ImageButton) secondPageView
					.findViewById(R.id.ib_channel6);
			LayoutParams layoutParams7 = (LayoutParams) ib_channel6
					.getLayoutParams();
			layoutParams7.width = scaleToScreen(263);
			layoutParams7.height = scaleToScreen(112);
			layoutParams7.topMargin = scaleToScreen(185);
			ib_channel6.setLayoutParams(layoutParams7);
		}
	}

	/**
	 * Build third page view.
	 */
	private void buildPage3() {
		// Page three has no rl_level1 sizing; instead the whole image area differs between NORMAL
		// and the two small classes.
		if (thirdPageView == null) {
			thirdPageView = getLayoutInflater().inflate(
					R.layout.amt_activity_3, null);
			// On NORMAL the image area is 350 units high instead of 300, and every button's top
			// margin is 50 units more than on SMALL and LSMALL, for example 193 against 143.
			if (screenSize == ScreenSize.NORMAL) {
				final RelativeLayout rl_level3 = (RelativeLayout) thirdPageView
						.findViewById(R.id.rl_level3);
				LinearLayout.LayoutParams linearParams2 = (LinearLayout.LayoutParams) rl_level3
						.getLayoutParams();
				// Width stays 320 scaled units, the same as on every other page.
				linearParams2.width = scaleToScreen(320);
				linearParams2.height = scaleToScreen(350);
				rl_level3.setLayoutParams(linearParams2);

				final ImageButton ib_channel6 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel6);
				LayoutParams layoutParams5 = (LayoutParams) ib_channel6
						.getLayoutParams();
				layoutParams5.width = scaleToScreen(288);
				layoutParams5.height = scaleToScreen(168);
				layoutParams5.topMargin = scaleToScreen(193);
				ib_channel6.setLayoutParams(layoutParams5);

				final ImageButton ib_channel3 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel3);
				LayoutParams layoutParams6 = (LayoutParams) ib_channel3
						.getLayoutParams();
				layoutParams6.width = scaleToScreen(32);
				layoutParams6.height = scaleToScreen(40);
				// Left margins here match the small branches, so only the vertical placement
				// changes with the screen class.
				layoutParams6.topMargin = scaleToScreen(189);
				layoutParams6.leftMargin = scaleToScreen(68);
				ib_channel3.setLayoutParams(layoutParams6);

				final ImageButton ib_channel4 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel4);
				LayoutParams layoutParams7 = (LayoutParams) ib_channel4
						.getLayoutParams();
				layoutParams7.width = scaleToScreen(42);
				layoutParams7.height = scaleToScreen(51);
				layoutParams7.topMargin = scaleToScreen(180);
				layoutParams7.leftMargin = scaleToScreen(221);
				ib_channel4.setLayoutParams(layoutParams7);

				final ImageButton ib_channel5 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel5);
				LayoutParams layoutParams9 = (LayoutParams) ib_channel5
						.getLayoutParams();
				layoutParams9.width = scaleToScreen(43);
				layoutParams9.height = scaleToScreen(37);
				layoutParams9.topMargin = scaleToScreen(144);
				layoutParams9.leftMargin = scaleToScreen(240);
				ib_channel5.setLayoutParams(layoutParams9);

				final ImageButton ib_channel1 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel1);
				LayoutParams layoutParams10 = (LayoutParams) ib_channel1
						.getLayoutParams();
				layoutParams10.width = scaleToScreen(105);
				layoutParams10.height = scaleToScreen(55);
				layoutParams10.topMargin = scaleToScreen(112);
				layoutParams10.leftMargin = scaleToScreen(130);
				ib_channel1.setLayoutParams(layoutParams10);

				final ImageButton ib_channel2 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel2);
				LayoutParams layoutParams11 = (LayoutParams) ib_channel2
						.getLayoutParams();
				layoutParams11.width = scaleToScreen(84);
				layoutParams11.height = scaleToScreen(98);
				layoutParams11.topMargin = scaleToScreen(172);
				layoutParams11.leftMargin = scaleToScreen(117);
				ib_channel2.setLayoutParams(layoutParams11);

				TextView tx_1 = (TextView) thirdPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams1 = (LayoutParams) tx_1
						.getLayoutParams();
				// Text margins follow the same 122 and 92 dp used on NORMAL on every page.
				layoutParams1.height = dpToPx(40);
				layoutParams1.bottomMargin = dpToPx(122);
				tx_1.setLayoutParams(layoutParams1);

				TextView tx_2 = (TextView) thirdPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams2 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams2.height = dpToPx(30);
				layoutParams2.bottomMargin = dpToPx(92);
				tx_2.setLayoutParams(layoutParams2);
			}
			else if (screenSize == ScreenSize.SMALL) {
				// SMALL and LSMALL share the same image-area and button values on this page; only
				// the two text bottom margins differ between them.
				final RelativeLayout rl_level3 = (RelativeLayout) thirdPageView
						.findViewById(R.id.rl_level3);
				LinearLayout.LayoutParams linearParams2 = (LinearLayout.LayoutParams) rl_level3
						.getLayoutParams();
				linearParams2.width = scaleToScreen(320);
				linearParams2.height = scaleToScreen(300);
				rl_level3.setLayoutParams(linearParams2);

				final ImageButton ib_channel6 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel6);
				LayoutParams layoutParams5 = (LayoutParams) ib_channel6
						.getLayoutParams();
				layoutParams5.width = scaleToScreen(288);
				layoutParams5.height = scaleToScreen(168);
				layoutParams5.topMargin = scaleToScreen(143);
				ib_channel6.setLayoutParams(layoutParams5);

				final ImageButton ib_channel3 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel3);
				LayoutParams layoutParams6 = (LayoutParams) ib_channel3
						.getLayoutParams();
				layoutParams6.width = scaleToScreen(32);
				layoutParams6.height = scaleToScreen(40);
				layoutParams6.topMargin = scaleToScreen(139);
				layoutParams6.leftMargin = scaleToScreen(68);
				ib_channel3.setLayoutParams(layoutParams6);

				final ImageButton ib_channel4 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel4);
				LayoutParams layoutParams7 = (LayoutParams) ib_channel4
						.getLayoutParams();
				layoutParams7.width = scaleToScreen(42);
				layoutParams7.height = scaleToScreen(51);
				layoutParams7.topMargin = scaleToScreen(130);
				layoutParams7.leftMargin = scaleToScreen(221);
				ib_channel4.setLayoutParams(layoutParams7);

				final ImageButton ib_channel5 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel5);
				LayoutParams layoutParams9 = (LayoutParams) ib_channel5
						.getLayoutParams();
				layoutParams9.width = scaleToScreen(43);
				layoutParams9.height = scaleToScreen(37);
				layoutParams9.topMargin = scaleToScreen(94);
				layoutParams9.leftMargin = scaleToScreen(240);
				ib_channel5.setLayoutParams(layoutParams9);

				final ImageButton ib_channel1 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel1);
				LayoutParams layoutParams10 = (LayoutParams) ib_channel1
						.getLayoutParams();
				layoutParams10.width = scaleToScreen(105);
				layoutParams10.height = scaleToScreen(55);
				layoutParams10.topMargin = scaleToScreen(62);
				layoutParams10.leftMargin = scaleToScreen(130);
				ib_channel1.setLayoutParams(layoutParams10);

				final ImageButton ib_channel2 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel2);
				LayoutParams layoutParams11 = (LayoutParams) ib_channel2
						.getLayoutParams();
				layoutParams11.width = scaleToScreen(84);
				layoutParams11.height = scaleToScreen(98);
				layoutParams11.topMargin = scaleToScreen(122);
				layoutParams11.leftMargin = scaleToScreen(117);
				ib_channel2.setLayoutParams(layoutParams11);

				TextView tx_1 = (TextView) thirdPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams1 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams1.height = dpToPx(40);
				layoutParams1.bottomMargin = dpToPx(82);
				tx_1.setLayoutParams(layoutParams1);

				TextView tx_2 = (TextView) thirdPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams2 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams2.height = dpToPx(30);
				layoutParams2.bottomMargin = dpToPx(52);
				tx_2.setLayoutParams(layoutParams2);
			}
			else if (screenSize == ScreenSize.LSMALL) {
				// LSMALL repeats the SMALL image values and lowers the text margins to 42 and 12
				// dp.
				final RelativeLayout rl_level3 = (RelativeLayout) thirdPageView
						.findViewById(R.id.rl_level3);
				LinearLayout.LayoutParams linearParams2 = (LinearLayout.LayoutParams) rl_level3
						.getLayoutParams();
				linearParams2.width = scaleToScreen(320);
				linearParams2.height = scaleToScreen(300);
				rl_level3.setLayoutParams(linearParams2);

				final ImageButton ib_channel6 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel6);
				LayoutParams layoutParams5 = (LayoutParams) ib_channel6
						.getLayoutParams();
				layoutParams5.width = scaleToScreen(288);
				layoutParams5.height = scaleToScreen(168);
				layoutParams5.topMargin = scaleToScreen(143);
				ib_channel6.setLayoutParams(layoutParams5);

				final ImageButton ib_channel3 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel3);
				LayoutParams layoutParams6 = (LayoutParams) ib_channel3
						.getLayoutParams();
				layoutParams6.width = scaleToScreen(32);
				layoutParams6.height = scaleToScreen(40);
				layoutParams6.topMargin = scaleToScreen(139);
				layoutParams6.leftMargin = scaleToScreen(68);
				ib_channel3.setLayoutParams(layoutParams6);

				final ImageButton ib_channel4 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel4);
				LayoutParams layoutParams7 = (LayoutParams) ib_channel4
						.getLayoutParams();
				layoutParams7.width = scaleToScreen(42);
				layoutParams7.height = scaleToScreen(51);
				layoutParams7.topMargin = scaleToScreen(130);
				layoutParams7.leftMargin = scaleToScreen(221);
				ib_channel4.setLayoutParams(layoutParams7);

				final ImageButton ib_channel5 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel5);
				LayoutParams layoutParams9 = (LayoutParams) ib_channel5
						.getLayoutParams();
				layoutParams9.width = scaleToScreen(43);
				layoutParams9.height = scaleToScreen(37);
				layoutParams9.topMargin = scaleToScreen(94);
				layoutParams9.leftMargin = scaleToScreen(240);
				ib_channel5.setLayoutParams(layoutParams9);

				final ImageButton ib_channel1 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel1);
				LayoutParams layoutParams10 = (LayoutParams) ib_channel1
						.getLayoutParams();
				layoutParams10.width = scaleToScreen(105);
				layoutParams10.height = scaleToScreen(55);
				layoutParams10.topMargin = scaleToScreen(62);
				layoutParams10.leftMargin = scaleToScreen(130);
				ib_channel1.setLayoutParams(layoutParams10);

				final ImageButton ib_channel2 = (ImageButton) thirdPageView
						.findViewById(R.id.ib_channel2);
				LayoutParams layoutParams11 = (LayoutParams) ib_channel2
						.getLayoutParams();
				layoutParams11.width = scaleToScreen(84);
				layoutParams11.height = scaleToScreen(98);
				layoutParams11.topMargin = scaleToScreen(122);
				layoutParams11.leftMargin = scaleToScreen(117);
				ib_channel2.setLayoutParams(layoutParams11);

				TextView tx_1 = (TextView) thirdPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams1 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams1.height = dpToPx(40);
				layoutParams1.bottomMargin = dpToPx(42);
				tx_1.setLayoutParams(layoutParams1);

				TextView tx_2 = (TextView) thirdPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams2 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams2.height = dpToPx(30);
				layoutParams2.bottomMargin = dpToPx(12);
				tx_2.setLayoutParams(layoutParams2);
			}
		}
	}

	/**
	 * Build fourth page view.
	 */
	private void buildPage4() {
		// Sum of the top block, image area, text height and text margin: at density 2 and
		// scaleFactor 1.125 it is 225 + 675 + 80 + 244 = 1224 px, so a 1280 px screen does not
		// raise the flag but a 1184 px one does.
		int sumHeight = scaleToScreen(100) + scaleToScreen(300) + dpToPx(40)
				+ dpToPx(122);
		// The flag is only ever raised here; it is computed on every call, even when the view
		// already exists, before the guard below.
		if (sumHeight > screenHeight)
			contentOverflow = 1;
		if (fourthPageView == null) {
			fourthPageView = getLayoutInflater().inflate(
					R.layout.amt_activity_4, null);
			if (screenSize == ScreenSize.NORMAL) {
				final RelativeLayout rl_level1 = (RelativeLayout) fourthPageView
						.findViewById(R.id.rl_level1);
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				// Only NORMAL screens read the flag, shrinking rl_level1 from 100 to 80 scaled
				// units when the content would be too tall.
				if (contentOverflow == 1) {
					linearParams1.height = scaleToScreen(80);
				}
				else {
					linearParams1.height = scaleToScreen(100);
				}
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) fourthPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(122);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) fourthPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(92);
				tx_2.setLayoutParams(layoutParams3);
			}
			else if (screenSize == ScreenSize.SMALL) {
				// SMALL ignores the overflow flag and always uses 50 units for rl_level1, as
				// LSMALL does below.
				final RelativeLayout rl_level1 = (RelativeLayout) fourthPageView
						.findViewById(R.id.rl_level1);
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				linearParams1.height = scaleToScreen(50);
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) fourthPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(82);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) fourthPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(52);
				tx_2.setLayoutParams(layoutParams3);
			}
			else if (screenSize == ScreenSize.LSMALL) {
				final RelativeLayout rl_level1 = (RelativeLayout) fourthPageView
						.findViewById(R.id.rl_level1);
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				linearParams1.height = scaleToScreen(50);
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) fourthPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(42);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) fourthPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(12);
				tx_2.setLayoutParams(layoutParams3);
			}

			final RelativeLayout rl_level3 = (RelativeLayout) fourthPageView
					.findViewById(R.id.rl_level3);
			LinearLayout.LayoutParams linearParams2 = (LinearLayout.LayoutParams) rl_level3
					.getLayoutParams();
			// The image area is 320 by 300 scaled units for every class on this page.
			linearParams2.width = scaleToScreen(320);
			linearParams2.height = scaleToScreen(300);
			rl_level3.setLayoutParams(linearParams2);

			final ImageButton ib_channel6 = (ImageButton) fourthPageView
					.findViewById(R.id.ib_channel6);
			LayoutParams layoutParams5 = (LayoutParams) ib_channel6
					.getLayoutParams();
			// ib_channel6 spans the full 320-unit width with a top margin of 25; ib_channel2 below
			// is placed over it with its own top and left margins.
			layoutParams5.width = scaleToScreen(320);
			layoutParams5.height = scaleToScreen(305);
			layoutParams5.topMargin = scaleToScreen(25);
			ib_channel6.setLayoutParams(layoutParams5);

			final ImageButton ib_channel2 = (ImageButton) fourthPageView
					.findViewById(R.id.ib_channel2);
			LayoutParams layoutParams6 = (LayoutParams) ib_channel2
					.getLayoutParams();
			layoutParams6.width = scaleToScreen(221);
			layoutParams6.height = scaleToScreen(125);
			layoutParams6.topMargin = scaleToScreen(102);
			layoutParams6.leftMargin = scaleToScreen(95);
			ib_channel2.setLayoutParams(layoutParams6);
		}
	}

	/**
	 * Build fifth page view.
	 */
	private void buildPage5() {
		// Same build-once guard; this page also wires the start area, so the listener is attached
		// only once.
		if (fifthPageView == null) {
			fifthPageView = getLayoutInflater().inflate(
					R.layout.amt_activity_5, null);
			// Page five uses 60 units for rl_level1 on NORMAL and 10 on the small classes, with
			// the shared text-margin pattern.
			if (screenSize == ScreenSize.NORMAL) {
				final RelativeLayout rl_level1 = (RelativeLayout) fifthPageView
						.findViewById(R.id.rl_level1);
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				linearParams1.height = scaleToScreen(60);
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) fifthPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(122);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) fifthPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(92);
				tx_2.setLayoutParams(layoutParams3);
			}
			else if (screenSize == ScreenSize.SMALL) {
				final RelativeLayout rl_level1 = (RelativeLayout) fifthPageView
						.findViewById(R.id.rl_level1);
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				linearParams1.height = scaleToScreen(10);
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) fifthPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(82);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) fifthPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(52);
				tx_2.setLayoutParams(layoutParams3);
			}
			else if (screenSize == ScreenSize.LSMALL) {
				final RelativeLayout rl_level1 = (RelativeLayout) fifthPageView
						.findViewById(R.id.rl_level1);
				LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) rl_level1
						.getLayoutParams();
				linearParams1.height = scaleToScreen(10);
				rl_level1.setLayoutParams(linearParams1);

				TextView tx_1 = (TextView) fifthPageView
						.findViewById(R.id.tx_1);
				LayoutParams layoutParams2 = (LayoutParams) tx_1
						.getLayoutParams();
				layoutParams2.height = dpToPx(40);
				layoutParams2.bottomMargin = dpToPx(42);
				tx_1.setLayoutParams(layoutParams2);

				TextView tx_2 = (TextView) fifthPageView
						.findViewById(R.id.tx_2);
				LayoutParams layoutParams3 = (LayoutParams) tx_2
						.getLayoutParams();
				layoutParams3.height = dpToPx(30);
				layoutParams3.bottomMargin = dpToPx(12);
				tx_2.setLayoutParams(layoutParams3);
			}

			final RelativeLayout rl_level3 = (RelativeLayout) fifthPageView
					.findViewById(R.id.rl_level3);
			LinearLayout.LayoutParams linearParams2 = (LinearLayout.LayoutParams) rl_level3
					.getLayoutParams();
			linearParams2.width = scaleToScreen(320);
			// This page's image area is 325 scaled units high, taller than the 300 used on pages
			// one, two and four.
			linearParams2.height = scaleToScreen(325);
			rl_level3.setLayoutParams(linearParams2);

			final ImageButton ib_channel7 = (ImageButton) fifthPageView
					.findViewById(R.id.ib_channel7);
			LayoutParams layoutParams5 = (LayoutParams) ib_channel7
					.getLayoutParams();
			layoutParams5.width = scaleToScreen(221);
			layoutParams5.height = scaleToScreen(176);
			layoutParams5.topMargin = scaleToScreen(117);
			ib_channel7.setLayoutParams(layoutParams5);

			final ImageButton ib_channel1 = (ImageButton) fifthPageView
					.findViewById(R.id.ib_channel1);
			LayoutParams layoutParams6 = (LayoutParams) ib_channel1
					.getLayoutParams();
			layoutParams6.width = scaleToScreen(91);
			layoutParams6.height = scaleToScreen(94);
			layoutParams6.topMargin = scaleToScreen(67);
			layoutParams6.leftMargin = scaleToScreen(9);
			ib_channel1.setLayoutParams(layoutParams6);

			final ImageButton ib_channel2 = (ImageButton) fifthPageView
					.findViewById(R.id.ib_channel2);
			LayoutParams layoutParams10 = (LayoutParams) ib_channel2
					.getLayoutParams();
			layoutParams10.width = scaleToScreen(104);
			layoutParams10.height = scaleToScreen(96);
			layoutParams10.topMargin = scaleToScreen(62);
			// ib_channel2 and ib_channel3 are offset with rightMargin instead of leftMargin, so
			// their position is measured from the right side.
			layoutParams10.rightMargin = scaleToScreen(5);
			ib_channel2.setLayoutParams(layoutParams10);

			final ImageButton ib_channel3 = (ImageButton) fifthPageView
					.findViewById(R.id.ib_channel3);
			LayoutParams layoutParams12 = (LayoutParams) ib_channel3
					.getLayoutParams();
			layoutParams12.width = scaleToScreen(104);
			layoutParams12.height = scaleToScreen(94);
			layoutParams12.topMargin = scaleToScreen(252);
			layoutParams12.rightMargin = scaleToScreen(6);
			ib_channel3.setLayoutParams(layoutParams12);

			final ImageButton ib_channel6 = (ImageButton) fifthPageView
					.findViewById(R.id.ib_channel6);
			LayoutParams layoutParams11 = (LayoutParams) ib_channel6
					.getLayoutParams();
			layoutParams11.width = scaleToScreen(124);
			layoutParams11.height = scaleToScreen(94);
			layoutParams11.topMargin = scaleToScreen(224);
			layoutParams11.leftMargin = scaleToScreen(16);
			ib_channel6.setLayoutParams(layoutParams11);

			final RelativeLayout rl_start = (RelativeLayout) fifthPageView
					.findViewById(R.id.rl_level4);
			// Tapping this area opens MainActivity through the same startMainActivity path as the
			// go button.
			rl_start.setOnClickListener(new StartMainClickListener(GuidePageActivity.this));
		}
	}

	/**
	 * Initialize views
	 */
	public void initViews() {

		// All five pages are built before the adapter exists, so getPageView finds the sized views
		// instead of inflating bare ones.
		buildPage1();
		buildPage2();
		buildPage3();
		buildPage4();
		buildPage5();

		// These ids are looked up in the activity layout, not in the page views.
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pointsLayout = (LinearLayout) findViewById(R.id.ll_points);

		goMainButton = (Button) findViewById(R.id.bt_gomain);
		// The button starts invisible; only animatePage5 makes it visible.
		goMainButton.setOnClickListener(new GoMainClickListener(GuidePageActivity.this));
		goMainButton.setVisibility(View.INVISIBLE);

		// The adapter calls back into this activity for the page count and for each page view.
		GuidePagerAdapter pagerAdapter = new GuidePagerAdapter(
				GuidePageActivity.this);
		viewPager.setAdapter(pagerAdapter);

		/** The activity itself listens for page changes */
		viewPager.setOnPageChangeListener(this);

		// Enables the dot for page 0; this first dot is not resized here, since only updatePoints
		// changes dot sizes, on the first page change.
		pointsLayout.getChildAt(this.currentPage)
				.setEnabled(true);

		// currentPage is still 0 here, so the pager shows the first page.
		viewPager.setCurrentItem(this.currentPage);
		
		// The first page is animated directly so its entrance plays as soon as the guide opens.
		animatePage1();
	}

	/**
	 * Required by OnPageChangeListener; scroll state changes need no handling here.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Required by the interface; scroll progress needs no handling here.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		// Plays the new page's animations first, then hides the views of the page being left,
		// which currentPage still names; a position outside 0 to 4 starts no animation.
		if (position == 0)
			animatePage1();
		else if (position == 1)
			animatePage2();
		else if (position == 2)
			animatePage3();
		else if (position == 3)
			animatePage4();
		else if (position == 4)
			animatePage5();

		/* HIDE THE ANIMATIONS OF THE CURRENT PAGE */
		if (this.currentPage == 0)
			hidePage1();
		else if (this.currentPage == 1)
			hidePage2();
		else if (this.currentPage == 2)
			hidePage3();
		else if (this.currentPage == 3)
			hidePage4();
		else if (this.currentPage == 4)
			hidePage5();

		// Must run before currentPage is overwritten, because updatePoints reads it to find the
		// old dot to shrink.
		updatePoints(position);

		// Stores the new page so the next change knows which page to hide and which dot to shrink.
		this.currentPage = position;
	}

	/**
	 * Update the points indicator
	 */
	private void updatePoints(int position) {

		// The old dot shrinks to 8 dp and is disabled, and the new one grows to 10 dp and is
		// enabled; at density 1.5 that is 12 px against 15 px.
		View viewCurrent = pointsLayout
				.getChildAt(this.currentPage);
		LinearLayout.LayoutParams paramsCurrent = (LinearLayout.LayoutParams) viewCurrent
				.getLayoutParams();
		paramsCurrent.width = dpToPx(8);
		paramsCurrent.height = dpToPx(8);
		viewCurrent.setLayoutParams(paramsCurrent);
		viewCurrent.setEnabled(false);

		// When position equals currentPage both steps touch the same child, and the later one
		// wins, leaving it at 10 dp and enabled.
		View viewNew = pointsLayout.getChildAt(position);
		LinearLayout.LayoutParams paramsNew = (LinearLayout.LayoutParams) viewNew
				.getLayoutParams();

		paramsNew.width = dpToPx(10);
		paramsNew.height = dpToPx(10);

		viewNew.setLayoutParams(paramsNew);
		viewNew.setEnabled(true);
	}

	/**
	 * Get the page count of the logo pages
	 */
	final Integer getPageCount() {

		// The count 5 must match the five cached views, the five branches in onPageSelected and
		// the number of children in ll_points.
		return 5;
	}

	/**
	 * Get the page by position
	 */
	final View getPageView(int position) {

		// Returns the cached view for a position, inflating it if still missing; a view inflated
		// here skips the buildPage sizing, but in this class's flow initViews has already built
		// all five.
		View page = null;

		switch (position) {

		case 0:

			if (firstPageView == null)

				firstPageView = getLayoutInflater().inflate(
						R.layout.amt_activity_1, null);

			page = firstPageView;

			break;

		case 1:

			if (secondPageView == null)

				secondPageView = getLayoutInflater().inflate(
						R.layout.amt_activity_2, null);

			page = secondPageView;

			break;

		case 2:

			if (thirdPageView == null)

				thirdPageView = getLayoutInflater().inflate(
						R.layout.amt_activity_3, null);

			page = thirdPageView;

			break;

		case 3:

			if (fourthPageView == null)

				fourthPageView = getLayoutInflater().inflate(
						R.layout.amt_activity_4, null);

			page = fourthPageView;

			break;

		case 4:

			if (fifthPageView == null)

				fifthPageView = getLayoutInflater().inflate(
						R.layout.amt_activity_5, null);

			page = fifthPageView;

			break;

		// Any position outside 0 to 4 gets the first page's view.
		default:

			if (firstPageView == null)

				firstPageView = getLayoutInflater().inflate(
						R.layout.amt_activity_1, null);

			page = firstPageView;

			break;
		}

		return page;
	}

	/**
	 * Page one's texts are only made visible, with no animation; each of its four image buttons
	 * gets its own animation.
	 */
	private void animatePage1() {

		/* get the first page view */
		View view = getPageView(0);

		/* add the animations */
		TextView tx_1 = ((TextView) view.findViewById(R.id.tx_1));

		// Visibility is reset because hidePage1 sets these views invisible when the user leaves
		// page one.
		tx_1.setVisibility(View.VISIBLE);
		
		TextView tx_2 = ((TextView) view.findViewById(R.id.tx_2));

		tx_2.setVisibility(View.VISIBLE);

		ImageButton ib_channel7 = ((ImageButton) view.findViewById(R.id.ib_channel7));
		Animation animation_1 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_1_animation_1);
		// The animation is started before the button is made visible; without the setVisibility
		// call the button would stay hidden after hidePage1.
		ib_channel7.startAnimation(animation_1);
		ib_channel7.setVisibility(View.VISIBLE);
		
		ImageButton ib_channel1 = ((ImageButton) view.findViewById(R.id.ib_channel1));
		Animation animation_2 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_1_animation_2);
		ib_channel1.startAnimation(animation_2);
		ib_channel1.setVisibility(View.VISIBLE);
		
		ImageButton ib_channel2 = ((ImageButton) view.findViewById(R.id.ib_channel2));
		Animation animation_3 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_1_animation_3);
		ib_channel2.startAnimation(animation_3);
		ib_channel2.setVisibility(View.VISIBLE);
		
		ImageButton ib_channel6 = ((ImageButton) view.findViewById(R.id.ib_channel6));
		Animation animation_4 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_1_animation_4);
		ib_channel6.startAnimation(animation_4);
		ib_channel6.setVisibility(View.VISIBLE);
		
		// Hides the go button again when the user swipes back to this page from the last one.
		goMainButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Page two animates the whole rl_level3 container at once instead of its single buttons,
	 * matching hidePage2, which hides the container.
	 */
	private void animatePage2() {

		/* get the second page view */
		View view = getPageView(1);

		/* add the animations */
		TextView tx_1 = ((TextView) view.findViewById(R.id.tx_1));
		// Pages two to five all reuse the same two text animations for tx_1 and tx_2.
		Animation animation_1 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_2_animation_1);
		tx_1.startAnimation(animation_1);
		tx_1.setVisibility(View.VISIBLE);
		
		TextView tx_2 = ((TextView) view.findViewById(R.id.tx_2));
		Animation animation_2 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_2_animation_2);
		tx_2.startAnimation(animation_2);
		tx_2.setVisibility(View.VISIBLE);

		RelativeLayout rl_level3 = ((RelativeLayout) view.findViewById(R.id.rl_level3));
		Animation animation_3 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_2_animation_3);
		rl_level3.startAnimation(animation_3);
		rl_level3.setVisibility(View.VISIBLE);
		
		goMainButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Page three starts six separate views but loads only four animations for its buttons.
	 */
	private void animatePage3() {

		/* get the third page view */
		View view = getPageView(2);

		/* add the animations */
		TextView tx_1 = ((TextView) view.findViewById(R.id.tx_1));
		Animation animation_1 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_2_animation_1);
		tx_1.startAnimation(animation_1);
		tx_1.setVisibility(View.VISIBLE);
		
		TextView tx_2 = ((TextView) view.findViewById(R.id.tx_2));
		Animation animation_2 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_2_animation_2);
		tx_2.startAnimation(animation_2);
		tx_2.setVisibility(View.VISIBLE);
		
		ImageButton ib_channel6 = ((ImageButton) view.findViewById(R.id.ib_channel6));
		Animation animation_3 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_3_animation_1);
		ib_channel6.startAnimation(animation_3);
		ib_channel6.setVisibility(View.VISIBLE);
		
		ImageButton ib_channel2 = ((ImageButton) view.findViewById(R.id.ib_channel2));
		Animation animation_4 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_3_animation_2);
		ib_channel2.startAnimation(animation_4);
		ib_channel2.setVisibility(View.VISIBLE);
		
		// One Animation instance is started on both ib_channel3 and ib_channel4, so the two
		// buttons share its timing and move together.
		Animation animation_5= AnimationUtils.loadAnimation(this,
				R.drawable.amt_3_animation_3);
		ImageButton ib_channel3 = ((ImageButton) view.findViewById(R.id.ib_channel3));
		ib_channel3.startAnimation(animation_5);
		ib_channel3.setVisibility(View.VISIBLE);

		ImageButton ib_channel4 = ((ImageButton) view.findViewById(R.id.ib_channel4));
		ib_channel4.startAnimation(animation_5);
		ib_channel4.setVisibility(View.VISIBLE);

		
		// Likewise ib_channel1 and ib_channel5 share one instance of the fourth animation.
		Animation animation_6 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_3_animation_4);
		ImageButton ib_channel1 = ((ImageButton) view.findViewById(R.id.ib_channel1));
		ib_channel1.startAnimation(animation_6);
		ib_channel1.setVisibility(View.VISIBLE);

		ImageButton ib_channel5 = ((ImageButton) view.findViewById(R.id.ib_channel5));
		ib_channel5.startAnimation(animation_6);
		ib_channel5.setVisibility(View.VISIBLE);
		
	
		goMainButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Page four animates its two texts and its two image buttons, the same four views hidePage4
	 * hides.
	 */
	private void animatePage4() {

		/* get the fourth page view */
		View view = getPageView(3);

		/* add the animations */
		TextView tx_1 = ((TextView) view.findViewById(R.id.tx_1));
		Animation animation_1 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_2_animation_1);
		tx_1.startAnimation(animation_1);
		tx_1.setVisibility(View.VISIBLE);
		
		TextView tx_2 = ((TextView) view.findViewById(R.id.tx_2));
		Animation animation_2 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_2_animation_2);
		tx_2.startAnimation(animation_2);
		tx_2.setVisibility(View.VISIBLE);
		
		ImageButton ib_channel6 = ((ImageButton) view.findViewById(R.id.ib_channel6));
		Animation animation_3 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_4_animation_1);
		ib_channel6.startAnimation(animation_3);
		ib_channel6.setVisibility(View.VISIBLE);
		
		ImageButton ib_channel2 = ((ImageButton) view.findViewById(R.id.ib_channel2));
		Animation animation_4 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_4_animation_2);
		ib_channel2.startAnimation(animation_4);
		ib_channel2.setVisibility(View.VISIBLE);

		
		goMainButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Page five animates seven views and, unlike the other pages, shows the go button.
	 */
	private void animatePage5() {

		/* get the fifth page view */
		View view = getPageView(4);

		/* add the animations */
		TextView tx_1 = ((TextView) view.findViewById(R.id.tx_1));
		Animation animation_1 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_2_animation_1);
		tx_1.startAnimation(animation_1);
		tx_1.setVisibility(View.VISIBLE);
		
		TextView tx_2 = ((TextView) view.findViewById(R.id.tx_2));
		Animation animation_2 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_2_animation_2);
		tx_2.startAnimation(animation_2);
		tx_2.setVisibility(View.VISIBLE);
		
		ImageButton ib_channel7 = ((ImageButton) view.findViewById(R.id.ib_channel7));
		Animation animation_3 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_5_animation_1);
		ib_channel7.startAnimation(animation_3);
		ib_channel7.setVisibility(View.VISIBLE);
		
		ImageButton ib_channel1 = ((ImageButton) view.findViewById(R.id.ib_channel1));
		Animation animation_4 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_5_animation_2);
		ib_channel1.startAnimation(animation_4);
		ib_channel1.setVisibility(View.VISIBLE);
		
		ImageButton ib_channel2 = ((ImageButton) view.findViewById(R.id.ib_channel2));
		Animation animation_5 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_5_animation_3);
		ib_channel2.startAnimation(animation_5);
		ib_channel2.setVisibility(View.VISIBLE);
		
		ImageButton ib_channel6 = ((ImageButton) view.findViewById(R.id.ib_channel6));
		Animation animation_6 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_5_animation_4);
		ib_channel6.startAnimation(animation_6);
		ib_channel6.setVisibility(View.VISIBLE);

		ImageButton ib_channel3 = ((ImageButton) view.findViewById(R.id.ib_channel3));
		Animation animation_7 = AnimationUtils.loadAnimation(this,
				R.drawable.amt_5_animation_5);
		ib_channel3.startAnimation(animation_7);
		ib_channel3.setVisibility(View.VISIBLE);
		
		// The last page is the only place the go button becomes visible.
		goMainButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the six views animatePage1 shows, so they stay invisible until the page is selected
	 * and animated again.
	 */
	private void hidePage1() {

		/* get the first page view */
		View view = getPageView(0);

		/* hide the views */
		((TextView) view.findViewById(R.id.tx_1)).setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.tx_2)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel7)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel1)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel2)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel6)).setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Hides the whole image container together with the texts, matching what animatePage2
	 * animates.
	 */
	private void hidePage2() {

		/* get the second page view */
		View view = getPageView(1);

		/* hide the views */
		((TextView) view.findViewById(R.id.tx_1)).setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.tx_2)).setVisibility(View.INVISIBLE);
		((RelativeLayout) view.findViewById(R.id.rl_level3)).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Hides all eight views animatePage3 shows.
	 */
	private void hidePage3() {

		/* get the third page view */
		View view = getPageView(2);

		/* hide the views */
		((TextView) view.findViewById(R.id.tx_1)).setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.tx_2)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel6)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel3)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel2)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel4)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel1)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel5)).setVisibility(View.INVISIBLE);
			
	}
	
	/**
	 * Hides the four views animatePage4 shows.
	 */
	private void hidePage4() {

		/* get the fourth page view */
		View view = getPageView(3);

		/* hide the views */
		((TextView) view.findViewById(R.id.tx_1)).setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.tx_2)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel6)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel2)).setVisibility(View.INVISIBLE);
			
	}
	
	/**
	 * Hides the seven views animatePage5 shows; the go button is hidden by the next animate method
	 * instead.
	 */
	private void hidePage5() {

		/* get the fifth page view */
		View view = getPageView(4);

		/* hide the views */
		((TextView) view.findViewById(R.id.tx_1)).setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.tx_2)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel7)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel1)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel2)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel6)).setVisibility(View.INVISIBLE);
		((ImageButton) view.findViewById(R.id.ib_channel3)).setVisibility(View.INVISIBLE);
			
	}
	
	/**
	 * Nothing beyond the superclass runs on destroy.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	
	/**
	 * Add double press and exit event
	 */
	@Override
	public void onBackPressed() {
		// Example: a press at time t shows the toast and stores t; a press at t + 1500 is under
		// 2000 ms and finishes, while one at t + 2500 shows the toast again.
		long backPressTime = System.currentTimeMillis();
		if ((backPressTime - lastBackPressTime) >= exitIntervalMillis) {
			// Because lastBackPressTime starts at 0, the first press always reaches this branch.
			Toast.makeText(GuidePageActivity.this, "再按一次退出示例应用",
					Toast.LENGTH_SHORT).show();
			// Only the toast press resets the timer, so a slow series of presses keeps showing the
			// toast.
			lastBackPressTime = backPressTime;
		}
		else {
			// Calls finish directly instead of passing the press on to the superclass.
			this.finish();
		}
	}
	
	/**
	 * Start new activity: main activity
	 */
	final void startMainActivity() {
		
		// Opens MainActivity from the go button or from the start area of the last page.
		startActivity(new Intent(GuidePageActivity.this,
				MainActivity.class));

		// Finishing removes the guide from the back stack, so Back from the main screen does not
		// return to it.
		finish();
	}

	/** Screen classes by height: under 425 dp, under 520 dp, and the rest. */
	enum ScreenSize {
		/**
		 * The code compares these values only with ==, so their declaration order has no effect.
		 */
		LSMALL, SMALL, NORMAL
	}

	/** The guide's pages, built once by the activity. */
	static class GuidePagerAdapter extends PagerAdapter {
		/**
		 * The adapter keeps a reference to the activity and asks it for the page count and each
		 * page view.
		 */
		private final GuidePageActivity act;

		GuidePagerAdapter(GuidePageActivity act) {
			this.act = act;
		}

		@Override
		public int getCount() {
			// Reads the fixed count from the activity on every call.
			return act.getPageCount();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Gets the same cached view object each time a position is instantiated.
			View page = act.getPageView(position);
			// The view is added to the pager container and also returned as the page key that
			// isViewFromObject compares against.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; the activity keeps it cached, so a later instantiateItem
			// reattaches it with its sizes and visibility intact.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page matches its key by identity, because instantiateItem returns the view itself.
			return view == object;
		}
	}

	/** The "go" button of the last page. */
	static class GoMainClickListener implements View.OnClickListener {
		/**
		 * Holds the activity so a click can call its package-private startMainActivity.
		 */
		private final GuidePageActivity act;

		GoMainClickListener(GuidePageActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// Opens MainActivity and finishes the guide.
			act.startMainActivity();
		}
	}

	/** The start area of the last page. */
	static class StartMainClickListener implements View.OnClickListener {
		/**
		 * Holds the activity for the same reason as GoMainClickListener.
		 */
		private final GuidePageActivity act;

		StartMainClickListener(GuidePageActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// Runs the same path as the go button, so both controls leave the guide the same way.
			act.startMainActivity();
		}
	}
}
