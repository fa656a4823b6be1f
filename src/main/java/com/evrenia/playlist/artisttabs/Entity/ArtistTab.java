package com.evrenia.playlist.artisttabs.Entity;

import android.widget.Button;

import com.evrenia.playlist.artisttabs.BaseFragment;

/** A tab of the artist screen: its button and the fragment it shows. */
public class ArtistTab {
    private final Class<? extends BaseFragment> fragment;
    private final Button tab;

    public ArtistTab(Class<? extends BaseFragment> fragment, Button tab) {
        this.fragment = fragment;
        this.tab = tab;
    }

    public Class<? extends BaseFragment> getFragment() {
        return fragment;
    }

    public Button getTab() {
        return tab;
    }
}
