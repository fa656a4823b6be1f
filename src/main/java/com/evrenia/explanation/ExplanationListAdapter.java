/*
 * Feeds a ListView with plain text rows from a list of strings. Each row is drawn from a recycled
 * view holder, and its text is sized by a scale level that updateScale can change at any time.
 */
package com.evrenia.explanation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.wellavio.cdreco.R;

public class ExplanationListAdapter extends BaseAdapter {

    private List<String> mExpData;

    private Context mContext;
    /**
     * Text scale level: 1, 2 and 3 give 15, 17 and 19 sp.
     */
    private int mScale = 1;

    public void updateScale(int scale) {
        mScale = scale;
        // Redraws the visible rows so the new size applies at once.
        notifyDataSetChanged();
    }

    public ExplanationListAdapter(Context context, List<String> data) {
        mContext = context;
        mExpData = data;
    }


    public class HolderExp {
        protected ImageView imgJacket;
        protected TextView tvExp;
    }

    @Override
    public int getCount() {
        if (mExpData != null)
            return mExpData.size();

        return 0;
    }

    @Override
    public String getItem(int position) {
        // Returns null for a null or empty list; on a non-empty list, an index past the end throws
        // from List.get.
        if (mExpData == null || mExpData.isEmpty())
            return null;

        return mExpData.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolderExp holder;
        // Only a freshly inflated row looks up its views; a recycled row reads them from its tag.
        if (convertView == null) {
            holder = new HolderExp();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_item_radio, null);
            holder.imgJacket = convertView.findViewById(R.id.drag_handle);
            holder.tvExp = convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HolderExp) convertView.getTag();
        }

        String exp = getItem(position);
        holder.tvExp.setText(exp);

        float price = holder.tvExp.getTextSize();

        // setTextSize(float) takes sp, so scale 2 gives 17 sp whatever size the row had before.
        if (mScale == 1) {
            price = 15;

        } else if (mScale == 2) {
            price = 17;
        } else if (mScale == 3) {
            price = 19;
        }

        holder.tvExp.setTextSize(price);

        return convertView;
    }


}
