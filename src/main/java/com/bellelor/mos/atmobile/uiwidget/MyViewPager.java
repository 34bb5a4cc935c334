/*
 * A plain ViewPager subclass that keeps the two framework constructors, so it can be created in
 * code or inflated from layout XML.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The image pager of ImageShowActivity (layout activity_imageshow_viewpager). A zoomed
 * ZoomImageView keeps the drag to itself.
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
