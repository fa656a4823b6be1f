/*
 * Fills a horizontal LinearLayout inside the scroll view with one view per adapter item. Any data
 * change reported by the adapter rebuilds the whole row.
 */
package com.evrenia.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/** The views of an adapter in a row that scrolls sideways. */
public class HorizontalListView extends HorizontalScrollView {
	private final LinearLayout mRow;
	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// The observer is detached from the previous adapter so that its later changes no
			// longer rebuild this row.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		fill();
	}

	private void fill() {
		mRow.removeAllViews();
		for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
			// No convert view is passed, so every rebuild creates fresh views without reuse.
			mRow.addView(mAdapter.getView(i, null, mRow));
		}
	}
}
