/*
 * Holds one list entry: its grouping letter, display name, id and search keywords, plus a type
 * that MyAdapter reads to decide indenting.
 */
package com.bellelor.mos.atmobile.uiwidget;

/**
 * One row of SearchListActivity: a city (type 1) or a district (type 2), filed under its letter.
 */
public class Content {

	private String letter;
	private String name;
	private String id;
	private String[] keywords;
	/**
	 * The constructor does not set it, so it stays 0 until setType is called; MyAdapter indents
	 * only type 2.
	 */
	private int type;

	public Content(String letter, String name, String id, String[] keywords) {
		this.letter = letter;
		this.name = name;
		this.id = id;
		this.keywords = keywords;
	}

	public String getLetter() {
		return letter;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String[] getKeywords() {
		return keywords;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
