/*
 * A single-value enum; NORMAL is its only constant.
 */
package com.bellelor.android.superkfc.ui;

/**
 * How the screen is laid out against the design size.
 */
public enum ScreenMode {
	NORMAL
}
