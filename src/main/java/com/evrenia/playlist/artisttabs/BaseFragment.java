/*
 * Template for fragments hosted by PlayListActivity: onAttach keeps the activity, onCreate hands
 * off to onCreateBaseFragment, and the final onCreateView runs onPrepareCreateView, then inflates
 * getLayoutId into a fresh FrameLayout root and passes the result to onViewCreatedBaseFragment. On
 * a configuration change the same root is refilled from the layout unless a subclass keeps its
 * views.
 */
package com.evrenia.playlist.artisttabs;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrenia.playlist.PlayListActivity;

public abstract class BaseFragment extends Fragment {
    public  PlayListActivity mPlayListActivity;
    protected FrameLayout mRootFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateBaseFragment(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // for lazy initialize view
        onPrepareCreateView();

        // The root stays the fragment's view for its lifetime; configuration rebuilds only replace
        // its children.
        mRootFrame = new FrameLayout(mPlayListActivity.getApplicationContext());
        buildView(inflater, mRootFrame, savedInstanceState);
        return mRootFrame;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mPlayListActivity = (PlayListActivity)activity;
    }

    public void onPrepareCreateView() {
    }

    protected abstract void onCreateBaseFragment(Bundle savedInstanceState);

    protected abstract int getLayoutId();

    protected abstract void onViewCreatedBaseFragment(View view, Bundle savedInstanceState);


    /**
     * Override to return true to keep the current views when the configuration changes.
     */
    protected boolean isKeepingViewWhenOrientationChanged() {
        return false;
    }

    public FragmentTabsControler getFragmentTabsController() {
       if (mPlayListActivity != null) {
           return mPlayListActivity.getFragmentTabsControler();
       }

       return null;

    }

    private void buildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Old children are removed first so a rebuild does not stack a second copy of the layout.
        container.removeAllViews();
        container.removeAllViewsInLayout();
        // Inflating with a root attaches the layout and returns the root itself, so
        // onViewCreatedBaseFragment receives the FrameLayout, not the layout's top view.
        View view = inflater.inflate(getLayoutId(), container);

        onViewCreatedBaseFragment(view, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!isKeepingViewWhenOrientationChanged()) {
            LayoutInflater inflater = LayoutInflater.from(mPlayListActivity);

            // A rebuild passes null as saved state to onViewCreatedBaseFragment.
            buildView(inflater, mRootFrame, null);
        }

    }
}
