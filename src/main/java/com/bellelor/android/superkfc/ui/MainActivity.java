/*
 * Records display scale factors in DisplayScaler at launch, then starts HomeActivity and finishes
 * itself so Back does not return here.
 */
package com.bellelor.android.superkfc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.hp.mit.atmobile.kfc.R;

import util.DisplayScaler;

public class MainActivity extends Activity {
	MainActivity activity;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.home_activity_main);
        // Scales are stored before HomeActivity is started, so that screen is created after they
        // are set.
        configureDisplay();
        goToHome();
    }
    private void goToHome() {
		// 启动 HomeActivity
		Intent intent = new Intent(activity, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	private void configureDisplay() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		DisplayScaler.setDensity(
				activity.getResources().getDisplayMetrics().density,
				activity
		);
			// 以320x568为基准计算屏幕缩放比例
		DisplayScaler.setWidthScale((float) (Double.valueOf(DisplayScaler.pxToDp(activity, screenWidth)) / 320),
				activity
		);
		// The layout scale gets the same width ratio: if pxToDp gives 360 for the width, both
		// scales are 360 / 320 = 1.125.
		DisplayScaler.setLayoutScale((float) (Double.valueOf(DisplayScaler.pxToDp(activity, screenWidth)) / 320),
				activity
		);
		// Height is scaled against 568: if pxToDp gives 640 for the height, the scale is 640 /
		// 568, about 1.127.
		DisplayScaler.setHeightScale((float) (Double.valueOf(DisplayScaler.pxToDp(activity, screenHeight)) / 568),
				activity
		);
	}
}
