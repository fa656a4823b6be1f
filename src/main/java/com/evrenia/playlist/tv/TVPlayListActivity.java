package com.evrenia.playlist.tv;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/** The TV library: a leanback screen that shows TVPlayListFragment. */
public class TVPlayListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new TVPlayListFragment()).commit();
        }
    }
}
