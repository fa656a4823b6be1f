/*
 * Lists one row per line of the lyrics that a Valvotia publishes. An observer on the Valvotia's
 * lyrics observable stores each new value and notifies the adapter. The adapter's count is the
 * line count, and each row is a LyricsLineView given only the Valvotia and its own index.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Shows the original lyrics of a Valvotia as a list, one line per row.
 */
public class LyricsListView extends ListView {
    private Valvotia valvotia;
    private Lyrics lyrics;

    private final Valvotia.Observer<Lyrics> lyricsObserver = new Valvotia.Observer<Lyrics>() {
        @Override
        public void onChanged(Lyrics value) {
            lyrics = value;
            adapter.notifyDataSetChanged();
        }
    };

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // With no lyrics received yet, the list has no rows.
            return lyrics == null ? 0 : lyrics.getNumberOfLines();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when it is a LyricsLineView and is rebound to this
            // position's index.
            LyricsLineView line = convertView instanceof LyricsLineView
                    ? (LyricsLineView) convertView : new LyricsLineView(parent.getContext());
            line.setValvotia(valvotia);
            line.setIndex(position);
            return line;
        }
    };

    public LyricsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    public void setValvotia(Valvotia valvotia) {
        // Unregisters from the previous Valvotia before registering with the new one, so only the
        // current one's changes reach this list.
        if (this.valvotia != null) {
            this.valvotia.getLyricsObservable().unregisterObserver(lyricsObserver);
        }
        this.valvotia = valvotia;
        if (valvotia != null) {
            valvotia.getLyricsObservable().registerObserver(lyricsObserver);
        }
    }
}
