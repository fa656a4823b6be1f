/*
 * Supplies the rows of a folder list from a mixed list. File items show their name, the marker
 * strings "Up" and "NewDir" (any case) show ".." and a string resource, and anything else shows
 * its own text. setDirList replaces the whole list and refreshes the view.
 */
package com.evrenia.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;

/**
 * The rows of the folder chooser: "Up" to the parent folder, the folders (Files), and "NewDir" to
 * make a new folder.
 */
public class DirListAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * Starts empty, so getCount is 0 until setDirList. setDirList stores the caller's list itself
	 * rather than a copy.
	 */
	private List<Object> mDirList = new ArrayList<Object>();

	public DirListAdapter(Context context) {
		mContext = context;
	}

	public void setDirList(ArrayList<Object> dirList) {
		mDirList = dirList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDirList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDirList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is reused only when it is a TextView; otherwise the platform one-line item
		// is inflated, and its root is a TextView.
		TextView row = convertView instanceof TextView ? (TextView) convertView
				: (TextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		Object item = getItem(position);
		if (item instanceof File) {
			row.setText(((File) item).getName());
		} else if ("Up".equalsIgnoreCase(String.valueOf(item))) {
			row.setText("..");
		} else if ("NewDir".equalsIgnoreCase(String.valueOf(item))) {
			row.setText(R.string.select_dir_newdir);
		} else {
			row.setText(String.valueOf(item));
		}
		return row;
	}
}
