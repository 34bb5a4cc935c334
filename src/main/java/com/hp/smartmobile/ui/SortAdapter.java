/*
 * List adapter for SortModel rows that shows the group letter above the first row of each group,
 * using character codes as section numbers. The list must already be sorted by sort letters,
 * because headers are found by first occurrence.
 */
package com.hp.smartmobile.ui;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.hp.smartmobile.R;

/**
 * The rows of SearchListAct: the letter heads the first row of its group.
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {

	private List<SortModel> list;
	private Context mContext;

	public SortAdapter(Context mContext, List<SortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/** Shows another (filtered) list. */
	public void updateListView(List<SortModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// A row is inflated only when no recycled view is given; a recycled view gets its
			// header and title reset below.
			view = LayoutInflater.from(mContext).inflate(R.layout.sm_searchlist_item, parent, false);
		}
		SortModel model = list.get(position);
		TextView catalog = (TextView) view.findViewById(R.id.catalog);
		// A row heads its group when it is the first row whose first letter matches its own: for
		// rows A, A, B, positions 0 and 2 show headers.
		if (position == getPositionForSection(getSectionForPosition(position))) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(model.getSortLetters());
		} else {
			catalog.setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.title)).setText(model.getName());
		return view;
	}

	public int getSectionForPosition(int position) {
		// The section number is the character code of the first letter, so "A" is section 65.
		return list.get(position).getSortLetters().charAt(0);
	}

	/** The first row whose letter is section, or -1. */
	public int getPositionForSection(int section) {
		// Linear scan, so each getView may walk the whole list.
		for (int i = 0; i < getCount(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	public Object[] getSections() {
		return null;
	}
}
