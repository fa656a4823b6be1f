/*
 * Backs a ListView with a list of news items, inflating one row per item and reusing rows through
 * a holder kept in each row's tag. The constructor keeps the caller's list; addNews appends to it
 * and updateData swaps in a non-null replacement, and both call notifyDataSetChanged so the list
 * view redraws. getCount and getItem treat a null or empty list as having no items, and getView
 * fills each row's title and detail text from the item at that position.
 */
package com.evrenia.playlist.artisttabs.news;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrenia.playlist.artisttabs.Entity.ArtistNews;

import java.util.List;

import jp.wellavio.cdreco.R;

public class ArtistNewsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflator;
    private List<ArtistNews> mArtistNewsList;

    /**
     * The list passed in becomes the backing list itself, so addNews and clear change the caller's
     * list as well.
     */
    public ArtistNewsAdapter(Context context, List<ArtistNews> artistNewsList) {
        mContext = context;
        mArtistNewsList = artistNewsList;
        mInflator = LayoutInflater.from(mContext);
    }
    
    public void addNews(ArtistNews news){
        mArtistNewsList.add(news);
        notifyDataSetChanged();
    }
    
    /**
     * A null argument is ignored, which leaves the current list and the shown rows as they were.
     */
    public void updateData(List<ArtistNews> artistNewsList) {
        if(artistNewsList != null){
            mArtistNewsList = artistNewsList;
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the current backing list in place, which is the caller's list if it was never
     * replaced.
     */
    public void clear(){
        mArtistNewsList.clear();
    }
    
    @Override
    public int getCount() {
        // A null or empty list counts as zero rows, so the list view asks for no views.
        if (null != mArtistNewsList && !mArtistNewsList.isEmpty())
            return mArtistNewsList.size();
        return 0;
    }

    @Override
    public ArtistNews getItem(int position) {
        // Returns null for a null or empty list, and getView checks for that null before reading
        // any fields.
        if (null != mArtistNewsList && !mArtistNewsList.isEmpty())
            return mArtistNewsList.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so an item's id changes whenever items before it
        // are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when the list view offers no recycled view. The holder caches
        // the child views, so later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.fragment_artist_news_item, null);
            holder = new ViewHolder();
            // Set UI Component
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_news_icon);
            holder.title = (TextView) convertView.findViewById(R.id.tv_news_title);
            holder.detail = (TextView) convertView.findViewById(R.id.tv_news_detail);
            convertView.setTag(holder);
        } else {
            // A recycled row carries the holder that was attached when this method first inflated
            // it.
            holder = (ViewHolder) convertView.getTag();
        }
     
        String newsTitle = null;
        String newsDetail = null;
        // When there is no item, the row is returned with whatever text it already holds.
        if (null != getItem(position)) {
            newsTitle = getItem(position).getTitle();
            // Empty title and detail strings are written to the row as blank text.
            if(!TextUtils.isEmpty(newsTitle)){
                holder.title.setText(newsTitle);
            } else {
                holder.title.setText("");
            }
            newsDetail = getItem(position).getNewsDetail();
            if(!TextUtils.isEmpty(newsDetail)){
                holder.detail.setText(newsDetail);
            } else {
                holder.detail.setText("");
            }
        }

        return convertView;
    }

    /**
     * Caches one row's child views and is stored as that row's tag.
     */
    public static class ViewHolder {
        
        ImageView icon;
        TextView title;
        TextView detail;

    }
}
