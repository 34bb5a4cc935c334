/*
 * Plain holder for one list row: the name shown, the id, key and group set by the caller, and the
 * sort letters that GroupNameComparator and SortAdapter read. Only sortLetters has a default.
 */
package com.hp.smartmobile.ui;

/**
 * One row of SearchListAct: its text, its index in the caller's list, a search key and the
 * group whose first letter files it under the side bar's letters.
 */
public class SortModel {

	private String name;
	private String id;
	private String key;
	private String group;
	/** "#" (the group of rows without a letter) until SearchListAct files the row under one. */
	private String sortLetters = "#";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
