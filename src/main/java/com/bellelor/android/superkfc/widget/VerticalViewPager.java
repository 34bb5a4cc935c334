/*
 * Makes a ViewPager page vertically. Every touch is handed to the parent with x and y swapped, so
 * vertical drags act as the horizontal drags the parent understands. The page transformer cancels
 * each page's horizontal slide and moves the page by the same offset vertically.
 */
package com.bellelor.android.superkfc.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager whose pages follow each other from top to bottom: vertical drags page it, and each
 * page is moved by its offset on the vertical axis instead of the horizontal one.
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(false, new PageTransformer() {
			public void transformPage(View page, float position) {
				// At position 1 a page sits one width to the right; shifting it back by one width
				// and down by one height stacks it below.
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(position * page.getHeight());
			}
		});
	}

	public void scrollToItem(int item, boolean smoothScroll) {
		setCurrentItem(item, smoothScroll);
	}

	/** The same event with its axes swapped, scaled to the other side's length. */
	private MotionEvent swapped(MotionEvent ev) {
		float w = getWidth();
		float h = getHeight();
		MotionEvent out = MotionEvent.obtain(ev);
		if (w > 0 && h > 0) {
			// Example on 1080 by 1920: a touch at (0, 1920) becomes (1080, 0). With a zero size
			// the copy keeps the original coordinates.
			out.setLocation(ev.getY() / h * w, ev.getX() / w * h);
		}
		return out;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(swapped(ev));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapped(ev));
	}
}
