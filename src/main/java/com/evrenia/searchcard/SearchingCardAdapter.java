/*
 * Shows each SearchingCard in the given list as a single-line row with its name. Recycled rows
 * reuse the ViewHolder kept in their tag, so the row lookup happens only when a row is inflated.
 */
package com.evrenia.searchcard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.wellavio.cdreco.R;

public class SearchingCardAdapter extends BaseAdapter {
	private List<SearchingCard> listSearchingCard;
	private LayoutInflater mInflater = null;

	public SearchingCardAdapter(List<SearchingCard> list, Context context) {
		// The list is held by reference, so changes made to it appear after notifyDataSetChanged.
		listSearchingCard = list;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return listSearchingCard.size();
	}

	@Override
	public Object getItem(int position) {
		return listSearchingCard.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		SearchingCard searchingCard;
		// Inflates only when no recycled row is offered, without attaching it to a parent.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_searchcard_addnew,
					null);
			holder = new ViewHolder();
			holder.tvCradName = (TextView) convertView
					.findViewById(R.id.searchcard_addnew_item);
			holder.tvCradName.setSingleLine(true);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		searchingCard = (SearchingCard) getItem(position);
		holder.tvCradName.setText(searchingCard.getName());
		return convertView;
	}

	/**
	 * Caches the name TextView so a reused row does not search its views again.
	 */
	static class ViewHolder {
		public TextView tvCradName;
	}
}
