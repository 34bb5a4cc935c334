/*
 * Comparator that sorts SortModel rows by their sort letters, with "#" forced after every letter.
 */
package com.hp.smartmobile.ui;

import java.util.Comparator;

/**
 * Orders rows by their sort letter; rows without a group ("#") come last.
 */
public class GroupNameComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		if (o1.getSortLetters().equals(o2.getSortLetters())) {
			return 0;
		} else if ("#".equals(o1.getSortLetters())) {
			return 1;
		} else if ("#".equals(o2.getSortLetters())) {
			return -1;
		}
		return o1.getSortLetters().compareTo(o2.getSortLetters());
	}
}
