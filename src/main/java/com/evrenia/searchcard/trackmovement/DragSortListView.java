package com.evrenia.searchcard.trackmovement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list whose rows can be moved: a long press picks a row up, the finger carries it, and letting
 * go drops it on the row under the finger; the DropListener moves the data.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragFrom = INVALID_POSITION;
	private View mDragView;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mDragFrom = position;
				mDragView = view;
				view.setAlpha(0.5f);
				return true;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	/** Moves the checked state along with a moved row. */
	public void moveCheckState(int from, int to) {
		int checked = getCheckedItemPosition();
		if (checked == INVALID_POSITION) {
			return;
		}
		if (checked == from) {
			checked = to;
		} else if (from < to && checked > from && checked <= to) {
			checked--;
		} else if (to < from && checked >= to && checked < from) {
			checked++;
		}
		setItemChecked(checked, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDragFrom == INVALID_POSITION) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				int to = pointToPosition((int) event.getX(), (int) event.getY());
				int from = mDragFrom;
				endDrag();
				if (to != INVALID_POSITION && mDropListener != null) {
					mDropListener.drop(from, to);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				return true;
			default:
				return true;
		}
	}

	private void endDrag() {
		if (mDragView != null) {
			mDragView.setAlpha(1f);
		}
		mDragView = null;
		mDragFrom = INVALID_POSITION;
	}
}
