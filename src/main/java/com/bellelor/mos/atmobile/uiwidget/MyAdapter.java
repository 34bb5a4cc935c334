/*
 * Adapter over a Content list that it expects to be ordered by letter. A row shows the letter
 * header only when its letter differs from the previous row's letter. As a SectionIndexer it uses
 * the letter's character code as the section number, which is the value SideBar passes in to jump
 * to a group.
 */
package com.bellelor.mos.atmobile.uiwidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.R;

import java.util.ArrayList;

/**
 * The rows of SearchListActivity over its own list: the letter heads the first row of each group,
 * and districts sit indented below their city. The side bar finds a letter's first row here.
 */
public class MyAdapter extends BaseAdapter implements SectionIndexer {

	private Context mContext;
	private ArrayList<Content> list;

	public MyAdapter(Context context, ArrayList<Content> list) {
		this.mContext = context;
		this.list = list;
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
			// A new row is inflated only when no recycled row is offered. A recycled row keeps its
			// old header visibility and padding, so both are set on every call below.
			view = LayoutInflater.from(mContext).inflate(R.layout.item, parent, false);
		}
		Content content = list.get(position);
		TextView catalog = (TextView) view.findViewById(R.id.catalog);
		// Example: the letters A, A, B put headers on rows 0 and 2 only.
		if (position == 0 || !content.getLetter().equals(list.get(position - 1).getLetter())) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(content.getLetter());
		} else {
			catalog.setVisibility(View.GONE);
		}
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(content.getName());
		int pad = title.getPaddingTop();
		// The left padding is derived from the top padding, so a recycled row that was indented
		// goes back to normal. For example, a top padding of 10 gives a left padding of 40 for a
		// district and 10 otherwise.
		title.setPadding(content.getType() == 2 ? pad * 4 : pad, pad, pad, pad);
		return view;
	}

	/** The first row filed under the one-letter group section, or -1. */
	public int getPositionForSection(int section) {
		// The section number is a character code; for example, 65 gives "A". The scan is linear
		// and the first match wins.
		String letter = String.valueOf((char) section);
		for (int i = 0; i < list.size(); i++) {
			if (letter.equals(list.get(i).getLetter())) {
				return i;
			}
		}
		return -1;
	}

	public int getSectionForPosition(int position) {
		// Returns the letter's character code, the same numbering that getPositionForSection
		// takes. An empty letter makes charAt throw.
		return list.get(position).getLetter().charAt(0);
	}

	public Object[] getSections() {
		return null;
	}
}
