/*
 * Puts leanback's own playback view and an empty frame side by side in a horizontal layout and
 * returns that layout as the fragment's view. Each child has width 0 and weight 1, so each takes
 * half of the width. The frame gets the lyrics id so it can be found by that id. The two getters
 * search the returned layout's children by id and return null before the view exists.
 */
package com.evrenia.player.tv.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.wellavio.cdreco.R;

/**
 * Leanback's playback fragment with a lyrics pane at its right: the playback views
 * (playback_fragment_root) and the pane (playback_fragment_lyrics) share the width.
 */
public class PlaybackSupportFragment extends androidx.leanback.app.PlaybackSupportFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View playback = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(playback, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        FrameLayout lyrics = new FrameLayout(inflater.getContext());
        lyrics.setId(R.id.playback_fragment_lyrics);
        root.addView(lyrics, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return root;
    }

    /** The playback views. */
    public View getRootView() {
        return getView() == null ? null : getView().findViewById(R.id.playback_fragment_root);
    }

    public View getBackgroundView() {
        return getView() == null ? null : getView().findViewById(R.id.playback_fragment_background);
    }
}
