/*
 * Adapts a list of TrackData to album jacket image cells, one per entry, and reuses cells through
 * a holder kept in each view's tag. updateData swaps in a non-null list and notifies observers.
 * getCount and getItem treat a null or empty list as having no items. getView passes each cell's
 * image view, with the entry's album ids and artwork, to a new JacketUtil's getArtwork.
 */
package com.evrenia.playlist.artisttabs.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.playlist.artisttabs.JacketUtil;

import java.util.List;

import jp.wellavio.cdreco.R;

public class ArtistHorizontalAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflator;

    private List<TrackData> mAlbumModels;

    /**
     * The given list becomes the backing list itself, so clear() empties the caller's list too.
     */
    public ArtistHorizontalAdapter(Context context, List<TrackData> albumModels) {
        mContext = context;
        mAlbumModels = albumModels;
        mInflator = LayoutInflater.from(mContext);
    }

    /**
     * A null argument is ignored, which leaves the current cells unchanged.
     */
    public void updateData(List<TrackData> albumModels) {
        if (albumModels != null) {
            mAlbumModels = albumModels;
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mAlbumModels.clear();
    }

    @Override
    public int getCount() {
        if (null != mAlbumModels && !mAlbumModels.isEmpty())
            return mAlbumModels.size();
        return 0;
    }

    @Override
    public TrackData getItem(int position) {
        if (null != mAlbumModels && !mAlbumModels.isEmpty())
            return mAlbumModels.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when entries before it change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.fragment_artist_profile_item, null);
            holder = new ViewHolder();
            // Set UI Component
            holder.jacketImage = (ImageView) convertView.findViewById(R.id.iv_jacket);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
     
        // When there is no item, the cell's image is left as it was. The jacketImage check guards
        // against a layout without iv_jacket, since findViewById then returns null.
        if (null != getItem(position)) {
            // Xử lý đưa Jacket vào view con
            if(holder.jacketImage != null){
                JacketUtil jacketUtil = new JacketUtil(mContext);
                // DBAlbumId is passed as both of the first two id arguments, followed by AlbumId
                // and the Artwork value.
                jacketUtil.getArtwork(holder.jacketImage,
                        getItem(position).DBAlbumId,
                        getItem(position).DBAlbumId,
                        getItem(position).AlbumId,
                        getItem(position).Artwork);
            }
        }

        return convertView;
    }

    public static class ViewHolder {

        ImageView jacketImage;

    }
}
