/*
 * Shared base for the search-card list adapters. It holds a TrackData list and answers the count,
 * item and id queries that a ListView makes, and subclasses supply getView using the inner
 * ViewHolder. Callers can swap the list with setSearchCardList, but they must then call
 * notifyDataSetChanged themselves, as the delete fragment does.
 */
package com.evrenia.playlist.searchcard;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;

import java.util.List;

public abstract class BaseSearchCardAdapter extends BaseAdapter {
    public Context mContext;
    /**
     * The adapter keeps the list reference it was given, so clear() and flag changes act on the
     * same object the owning fragment passed in.
     */
    private List<TrackData> mSearchCardList;

    public BaseSearchCardAdapter(Context context, List<TrackData> items) {
        this.mContext = context;
        this.mSearchCardList = items;
    }

    public void clear() {
        mSearchCardList.clear();
    }

    public List<TrackData> getSearchCardList() {
        return mSearchCardList;
    }

    public void setSearchCardList(List<TrackData> searchCardList) {
        this.mSearchCardList = searchCardList;
    }


    /**
     * A null list counts as zero rows, so the ListView shows nothing instead of failing.
     */
    public int getCount() {
        if (mSearchCardList != null &&
                !mSearchCardList.isEmpty())
            return mSearchCardList.size();
        return 0;
    }

    public Object getItem(int position) {
        if (mSearchCardList != null &&
                !mSearchCardList.isEmpty())
            return mSearchCardList.get(position);
        return null;
    }

    /**
     * The row position doubles as the id, so ids change whenever the list order or contents
     * change.
     */
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        public TextView searchCard;
        public CheckBox isSelected;
    }

}
