/*
 * Supplies the rows of the search card sort list, inflating list_searchcard_item_sort and showing
 * each TrackData's SearchCard text in the row's title view.
 */
package com.evrenia.playlist.searchcard.sort;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.playlist.searchcard.BaseSearchCardAdapter;

import java.util.List;

import jp.wellavio.cdreco.R;

public class SearchCardSortAdapter extends BaseSearchCardAdapter {

    public SearchCardSortAdapter(Context context, List<TrackData> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets a ViewHolder stored as its tag, and a recycled row reuses that holder, so
        // findViewById runs only once per inflated view.
        if (convertView == null) {
            LayoutInflater inflater =  LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_searchcard_item_sort, parent, false);
            holder = new ViewHolder();
            holder.searchCard = (TextView) convertView.findViewById(R.id.searchcard_title);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        TrackData trackData = (TrackData) getItem(position);
        // For a null item a recycled row keeps the text it showed before.
        if (trackData != null) {
            holder.searchCard.setText(trackData.SearchCard);
        }
        return convertView;
    }
}
