/*
 * Wraps a ListView whose header shows the refresh state and whose footer asks for more rows.
 * dispatchTouchEvent watches every touch before the list sees it: a drag that starts at the top
 * and is released past a threshold calls onRefresh. The footer calls onMore when tapped or, with
 * auto-load on, when scrolling nears the end. The refreshing and loadingMore flags block a second
 * request until the owner clears them through setAutoLoad or showMoreShow.
 */
package com.bellelor.android.superkfc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that refreshes when pulled down from its top and shows a "more" row at its end. The
 * refresh indicator is the list's header (row 0), the "more" row its footer.
 */
public class PullDownView extends LinearLayout {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	private final ListView listView;
	private final TextView header;
	private final TextView footer;
	private OnPullDownListener listener;
	private boolean autoLoad;
	private int autoLoadRows;
	private boolean refreshing;
	private boolean moreShown;
	private boolean loadingMore;
	private float downY = -1;

	public PullDownView(Context context) {
		this(context, null);
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		listView = new ListView(context);
		header = row(context);
		footer = row(context);
		// Added as non-selectable rows and hidden until they are needed.
		listView.addHeaderView(header, null, false);
		listView.addFooterView(footer, null, false);
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		footer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				more();
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int state) {
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Example: 20 rows in total, header and footer included, 5 visible from row 13,
				// and autoLoadRows 2: 13 + 5 = 18 >= 18, so more() runs; its flags stop the
				// repeated scroll callbacks from asking twice.
				if (autoLoad && moreShown && visible > 0 && first + visible >= total - autoLoadRows) {
					more();
				}
			}
		});
	}

	private static TextView row(Context context) {
		TextView t = new TextView(context);
		t.setGravity(Gravity.CENTER);
		// The padding is 12 dp, so density 2 gives 24 pixels.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		t.setPadding(pad, pad, pad, pad);
		return t;
	}

	public ListView getListView() {
		return listView;
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		this.listener = listener;
	}

	/**
	 * Ends a refresh or "more" in progress. When enabled, the next page is asked for by itself
	 * once the list is scrolled to within rows of its end while the "more" row shows.
	 */
	public void setAutoLoad(boolean enabled, int rows) {
		autoLoad = enabled;
		autoLoadRows = rows;
		refreshing = false;
		loadingMore = false;
		header.setVisibility(GONE);
		footer.setText(moreText());
	}

	/** Shows the "more" row with the count of items left (0: not known), or hides it. */
	public void showMoreShow(boolean show, int count) {
		moreShown = show;
		loadingMore = false;
		footer.setTag(Integer.valueOf(count));
		footer.setText(moreText());
		footer.setVisibility(show ? VISIBLE : GONE);
	}

	private String moreText() {
		Object count = footer.getTag();
		// No tag, or a tag of 0, shows the plain text; a tag of 5 adds (5).
		return count == null || Integer.valueOf(0).equals(count) ? "更多" : "更多(" + count + ")";
	}

	private void more() {
		if (moreShown && !loadingMore && !refreshing && listener != null) {
			loadingMore = true;
			footer.setText("加载中…");
			listener.onMore();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The list counts as at its top when row 0 is first and its top edge is not above the
		// view, or when it has no children.
		boolean atTop = listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
		float pull = downY < 0 ? 0 : ev.getY() - downY;
		float threshold = 60 * getResources().getDisplayMetrics().density;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A drag is tracked only if it starts at the top while no refresh runs; -1 marks an
			// untracked gesture.
			downY = atTop && !refreshing ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && pull > 0) {
				header.setVisibility(VISIBLE);
				header.setText(pull > threshold ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Example at density 2: the threshold is 120 pixels, so releasing 150 pixels below the
			// start refreshes, while a cancel or a shorter pull only hides the header.
			if (downY >= 0 && pull > threshold && ev.getAction() == MotionEvent.ACTION_UP && listener != null) {
				refreshing = true;
				header.setText("正在刷新…");
				listener.onRefresh();
			} else if (!refreshing) {
				header.setVisibility(GONE);
			}
			downY = -1;
			break;
		}
		// The event always goes on to the list, so the list still scrolls during a pull.
		return super.dispatchTouchEvent(ev);
	}
}
