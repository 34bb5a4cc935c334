/*
 * Feeds the activity's page count and page views to the pager. The views are added to and removed
 * from the container but are built and kept by the activity, so destroyItem only detaches a view.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page per file of ImageShowActivity; the activity builds and keeps the page views.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private ImageShowActivity activity;

	public ImagePagerAdapter(ImageShowActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.getFileCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = activity.getPhotoView(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so an identity comparison is
		// enough.
		return view == object;
	}
}
