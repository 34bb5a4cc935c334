/*
 * Plain mutable holder of an icon's image view, label view and list position.
 */
package com.bellelor.android.superkfc.vo;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one store service icon, kept as the icon view's tag.
 */
public class MarkerItemHolder {
	public ImageView imageView;
	public TextView textView;
	public int position;
}
