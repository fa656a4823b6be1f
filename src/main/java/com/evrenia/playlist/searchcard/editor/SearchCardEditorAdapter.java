/*
 * Display-only row adapter for the search-card editor. It inflates a title-only row, reuses the
 * row through the ViewHolder tag and sets its text to the item's SearchCard. Unlike the delete
 * adapter, it touches no checkbox and sets no click handler, so rows here only show cards.
 */
package com.evrenia.playlist.searchcard.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.playlist.searchcard.BaseSearchCardAdapter;

import java.util.List;

import jp.wellavio.cdreco.R;

public class SearchCardEditorAdapter extends BaseSearchCardAdapter {
    public SearchCardEditorAdapter(Context context, List<TrackData> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.list_searchcard_item,
                    parent,
                    false);
            holder = new ViewHolder();
            holder.searchCard = (TextView)convertView.findViewById(R.id.searchcard_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        TrackData item = (TrackData) getItem(position);
        // getItem returns null for an empty or null list, so the title is set only when an item
        // exists.
        if (item != null && holder.searchCard != null) {
            holder.searchCard.setText(item.SearchCard);
        }

        return convertView;
    }
}
