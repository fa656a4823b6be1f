/*
 * Builds side-menu rows in code from a mixed list. SideMenuListItem objects become enabled rows
 * with a 32dp icon, a 16sp title and, for SideMenuListItemEx, a description line. Every other item
 * is cast to SideMenuListItemSection and becomes a bold title that cannot be chosen. One view type
 * decides both the layout and whether a row is enabled. Views are built fresh each time, and
 * convertView is ignored.
 */
package com.evrenia.sidemenu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of the side menu: section titles, which cannot be chosen, and entries with an icon, a
 * title and maybe a description. An entry's item id is the id it was given.
 */
public class SideMenuAdapter extends ArrayAdapter<Object> {
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_ITEM = 1;

	public SideMenuAdapter(Context context, int resource, List<Object> items) {
		super(context, resource, items);
	}

	@Override
	public int getViewTypeCount() {
		// Must cover both values getItemViewType returns (0 and 1), or list recycling breaks.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof SideMenuListItem ? TYPE_ITEM : TYPE_SECTION;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled for each row, so section titles cannot be clicked.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_ITEM;
	}

	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		// -1 marks a section; an entry reports the id given by setItemID, or 0 if none was set.
		return item instanceof SideMenuListItem ? ((SideMenuListItem) item).mItemId : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		Context context = getContext();
		int padding = dp(12);
		// Items must be sections or entries; any other type throws ClassCastException here.
		if (!(item instanceof SideMenuListItem)) {
			TextView section = new TextView(context);
			section.setText(((SideMenuListItemSection) item).mText);
			section.setTypeface(Typeface.DEFAULT_BOLD);
			section.setPadding(padding, padding, padding, dp(4));
			return section;
		}
		SideMenuListItem entry = (SideMenuListItem) item;
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// With 12dp padding, the sides get 12dp and the top and bottom get 6dp each.
		row.setPadding(padding, padding / 2, padding, padding / 2);
		ImageView icon = new ImageView(context);
		icon.setImageBitmap(entry.mImage);
		row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(padding, 0, 0, 0);
		TextView title = new TextView(context);
		title.setText(entry.mText);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		texts.addView(title);
		if (entry instanceof SideMenuListItemEx) {
			TextView description = new TextView(context);
			description.setText(((SideMenuListItemEx) entry).mDescription);
			texts.addView(description);
		}
		row.addView(texts);
		return row;
	}

	/**
	 * Converts dp to pixels for the screen density, e.g. 12dp at density 1.5 gives 18px; the int
	 * cast truncates fractions.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getContext().getResources().getDisplayMetrics());
	}
}
