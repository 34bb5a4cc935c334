/*
 * A LinearLayout with only the two standard view constructors, so it behaves like its parent and
 * can be inflated from layout XML.
 */
package com.bellelor.android.superkfc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of the messages list (MsgActivity keeps a reference to one); it lays out as a LinearLayout.
 */
public class SlideView extends LinearLayout {

	public SlideView(Context context) {
		super(context);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
