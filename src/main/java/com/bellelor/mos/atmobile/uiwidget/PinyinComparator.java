package com.bellelor.mos.atmobile.uiwidget;

import android.content.Context;

import com.hp.mit.atmobile.kfc.R;

import java.util.Comparator;

/**
 * 根据拼音来排列数据
 */
public class PinyinComparator implements Comparator<Content> {

	private Context context;

	public PinyinComparator(Context context) {
		this.context = context;
	}

	/**
	 * Order is "@" first, "#" last, then letters containing the hot cities string, then plain
	 * string order. Entries with the same letter, hot cities among them, compare equal, so a stable
	 * sort keeps their input order.
	 */
	@Override
	public int compare(Content o1, Content o2) {
		 String hotCitiesStr = context.getString(R.string.hot_cities);
         if (o1.getLetter().equals(o2.getLetter())) {
             return 0;
         } else if (o1.getLetter().equals("@")
                 || o2.getLetter().equals("#")) {
             return -1;
         } else if (o1.getLetter().equals("#")
                 || o2.getLetter().equals("@")) {
             return 1;
         } else if (o1.getLetter().indexOf(hotCitiesStr) != -1 && o2.getLetter().indexOf(hotCitiesStr) == -1) {
             return -1;
         } else if (o1.getLetter().indexOf(hotCitiesStr) == -1 && o2.getLetter().indexOf(hotCitiesStr) != -1) {
             return 1;
         } else if (o1.getLetter().indexOf(hotCitiesStr) != -1 && o2.getLetter().indexOf(hotCitiesStr) != -1) {
         	return 0;
         } else {
         	return o1.getLetter().compareTo(o2.getLetter());
         }
	}

}
