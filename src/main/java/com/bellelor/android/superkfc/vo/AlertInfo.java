/*
 * Immutable holder of a show-title flag, a title and an optional kind.
 */
package com.bellelor.android.superkfc.vo;

/**
 * How a page is opened: with or without its title bar, its title, and its kind.
 */
public class AlertInfo {
	private final boolean showTitle;
	private final String title;
	/**
	 * Null when built with the two-argument constructor.
	 */
	private final Integer type;

	public AlertInfo(boolean showTitle, String title) {
		this(showTitle, title, null);
	}

	public AlertInfo(boolean showTitle, String title, Integer type) {
		this.showTitle = showTitle;
		this.title = title;
		this.type = type;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public String getTitle() {
		return title;
	}
}
