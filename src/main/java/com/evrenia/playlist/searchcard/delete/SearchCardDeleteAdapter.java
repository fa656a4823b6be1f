/*
 * Row adapter for the delete screen: each row shows a card title and a checkbox that mirrors the
 * item's Checked flag. Tapping anywhere on the row flips that flag on the TrackData itself and
 * redraws the list. The selection therefore lives in the shared list that the delete fragment
 * later scans.
 */
package com.evrenia.playlist.searchcard.delete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.playlist.searchcard.BaseSearchCardAdapter;

import java.util.List;

import jp.wellavio.cdreco.R;

public class SearchCardDeleteAdapter extends BaseSearchCardAdapter{
    public SearchCardDeleteAdapter(Context context, List<TrackData> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchCardDeleteAdapter.ViewHolder holder = null;
        // Rows are inflated only once and then recycled; the holder stored as the view's tag saves
        // repeating the findViewById lookups on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.list_searchcard_item_delete,
                    parent,
                    false);
            holder = new SearchCardDeleteAdapter.ViewHolder();
            holder.searchCard = (TextView)convertView.findViewById(R.id.searchcard_title);
            holder.isSelected = (CheckBox)convertView.findViewById(R.id.deletion_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (SearchCardDeleteAdapter.ViewHolder)convertView.getTag();
        }

        final TrackData item = (TrackData) getItem(position);

        holder.isSelected.setChecked(item.Checked);
        // The checkbox is disabled so it only displays state, and all toggling goes through the
        // row click listener below.
        holder.isSelected.setEnabled(false);

        // A new listener is set on every bind because a recycled row may now stand for a different
        // item, and the listener must capture the current one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.Checked = !item.Checked;
                notifyDataSetChanged();
            }
        });

        if (item != null && holder.searchCard != null) {
            holder.searchCard.setText(item.SearchCard);
        }

        return convertView;
    }
}
