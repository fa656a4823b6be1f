/*
 * Shows a row of three artist tab buttons (profile, news, discography) as a header inside a host
 * layout set from outside, and opens the matching artist fragment through the activity's tab
 * controller. A click first fills in a missing album from the first track of the song list. Unless
 * the click comes within 200 ms of the last switch, it then records the chosen tab. Tapping the
 * tab that is already selected deselects it and pops the back stack to the first-tab entry.
 * Opening another tab either switches at once or, depending on a stored preference, shows an
 * explanation dialog whose right button starts a questionnaire activity and switches the tab once
 * that activity calls back.
 */
package com.evrenia.playlist.artisttabs;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.explanation.ExplanationDialog;
import com.evrenia.explanation.OnExplanationCallback;
import com.evrenia.playlist.PlayListActivity;
import com.evrenia.playlist.PlayListFragment;
import com.evrenia.playlist.artisttabs.Entity.ArtistTab;
import com.evrenia.playlist.artisttabs.discography.ArtistDiscographyFragment;
import com.evrenia.playlist.artisttabs.news.ArtistNewsFragment;
import com.evrenia.playlist.artisttabs.profile.ArtistProfileFragment;
import com.evrenia.util.UtilFunc;
import com.evrenia.wizard.UserQSimpleActivity;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;

public class ArtistTabsFragment extends PlayListFragment implements View.OnClickListener {
    private static final String PLAY_LIST_FRAGMENT_TAG = "song_list";
    /**
     * Used both as the log tag and as the suffix of the preference value recorded when the
     * questionnaire is chosen from this screen.
     */
    public static String ARTIST_TABS = "artist_tab";

    private View mHeaderView = null;
    private LinearLayout mTabsHost = null;

    /**
     * Holds the three tab buttons so a switch can deselect all of them before selecting the new
     * one; initFragmentTabs clears and refills it.
     */
    private List<Button> mTabs = new ArrayList<Button>();
    private Button mBtnProfile;
    private Button mBtnNews;
    private Button mBtnDiscography;
    private boolean isSelectedTabs = false;

    /**
     * Time of the last tab switch, which onClick uses to drop clicks that arrive within 200 ms of
     * it; it starts at 0, so the first click always passes.
     */
    private long mClickedTime;

    private PlayListActivity mPlayListActivity;

    /**
     * The tab the user last picked, pairing the fragment class to open with its button; navigation
     * and switching do nothing while it is null.
     */
    private ArtistTab mBtnIsClicked;
    private ExplanationDialog mExplanationConfirmDialog;
    /**
     * Only the right button acts; the left and cancel buttons leave the tab selection unchanged.
     */
    private OnExplanationCallback mConfirmRankingDisplayFunction = new OnExplanationCallback() {

        @Override
        public void onRightButtonClicked() {
            // Records that the questionnaire was reached from this screen before launching it.
            new MyPreferences(mPlayListActivity).setConfirmExpQuestionnaireFrom(
                    PlayListActivity.class.getSimpleName() + ARTIST_TABS);

            Intent userQIntent = new Intent(mPlayListActivity, UserQSimpleActivity.class);
            mPlayListActivity.startActivity(userQIntent);
            // The tab switch is deferred: the activity keeps this callback, and the chosen tab
            // opens only when the activity invokes OnTransit.
            mPlayListActivity.setTransitArtistTab(new PlayListActivity.TransitArtistTab() {
                @Override
                public void OnTransit() {
                    Log.d("PRDCV", "Question ask callback success");
                    transtistTabScreen();
                }
            });
        }

        @Override
        public void onLeftButtonClicked() {
        }

        @Override
        public void onCancelButtonClicked() {
        }
    };

    /**
     * Must be set before onResume for the header to appear; without a host the header is inflated
     * but never attached.
     */
    public void setmTabsHost(LinearLayout tabhost) {
        this.mTabsHost = tabhost;
    }

    public void setmBtnIsClicked(ArtistTab artistTab) {
        mBtnIsClicked = artistTab;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPlayListActivity = (PlayListActivity)activity;
    }

    @Override
    public void onDetach() {
        // Takes the header out of the host so the host does not keep showing this fragment's
        // buttons after it detaches.
        if (mTabsHost != null && mHeaderView != null) {
            mTabsHost.removeView(mHeaderView);
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTabsHost != null && mHeaderView != null) {
            // The host is emptied before the header is re-added because a view that still has a
            // parent cannot be added again, so a second resume would otherwise fail.
            mTabsHost.removeAllViews();
            mTabsHost.removeAllViewsInLayout();

            mTabsHost.addView(mHeaderView);
            // Clears the controller's first-tab record each time the header is reattached.
            getFragmentTabsController().setFirstTabSelected(null);
        }
    }

    public FragmentTabsControler getFragmentTabsController() {
       if (mPlayListActivity != null) {
           return mPlayListActivity.getFragmentTabsControler();
       }

       return null;

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; onResume, which runs after this method, attaches it to the
        // host.
        mHeaderView = inflater.inflate(R.layout.fragment_artist_tabs, null, false);

        initFragmentTabs();

        // In the OEM version the tabs are hidden, though they are still built and wired.
        if (UtilFunc.isOEMVersion()) {
            mHeaderView.setVisibility(View.GONE);
        }

    }

    private void initFragmentTabs() {
        mBtnProfile = (Button) (mHeaderView.findViewById(R.id.artist_profile));
        mBtnNews = (Button) (mHeaderView.findViewById(R.id.artist_news));
        mBtnDiscography = (Button) (mHeaderView.findViewById(R.id.artist_discography));

        mBtnProfile.setOnClickListener(this);
        mBtnNews.setOnClickListener(this);
        mBtnDiscography.setOnClickListener(this);
        mTabs.clear();
        mTabs.add(mBtnProfile);
        mTabs.add(mBtnNews);
        mTabs.add(mBtnDiscography);
    }

    @Override
    public void onClick(View v) {
        // When the artist has no album, the album of the first track in the song list fragment is
        // borrowed so tab requests carry one; for example, an empty Album with a list whose first
        // track has album "X" becomes "X".
        if (mArtistData.Album == null || mArtistData.Album.isEmpty()) {
            PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag(PLAY_LIST_FRAGMENT_TAG);
            Adapter adapter = fragment.getListAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                TrackData track = (TrackData) adapter.getItem(0);
                mArtistData.Album = track.Album;
                Log.i(ARTIST_TABS, "## onClick:" + track.Artist + ", " + track.Album + ", " + track.DBArtistId);
            }
        }
        // Debounce: if the last switch set mClickedTime to 1000, a click at 1150 is ignored and
        // one at 1250 goes through.
        if (System.currentTimeMillis() - mClickedTime > 200) {
            gotoTabFramgent(v.getId());
        }
    }

    private void gotoTabFramgent(int itemTabIndex) {
        // Without the activity's controller no tab can be opened.
        if (getFragmentTabsController() == null) {
            return;
        }

        switch (itemTabIndex) {
            case R.id.artist_discography:
                setmBtnIsClicked(new ArtistTab(ArtistDiscographyFragment.class, mBtnDiscography));

                navigateToOtherScreen();
                break;
            case R.id.artist_news:
                setmBtnIsClicked(new ArtistTab(ArtistNewsFragment.class, mBtnNews));

                navigateToOtherScreen();
                break;
            case R.id.artist_profile:
                setmBtnIsClicked(new ArtistTab(ArtistProfileFragment.class, mBtnProfile));

                navigateToOtherScreen();
                break;
        }
    }

    private void navigateToOtherScreen() {
        if (mBtnIsClicked == null) {
            return;
        }

        // Tapping the open tab closes it: the button is deselected and the back stack is popped up
        // to and including the entry named by getTheFirstTabSelected.
        if (mBtnIsClicked.getTab().isSelected()) {
            mBtnIsClicked.getTab().setSelected(false);
            getFragmentManager().popBackStack(getFragmentTabsController().getTheFirstTabSelected(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            doCheckToShowQuestionScreen();
        }

    }

    private void transtistTabScreen() {
        if (mBtnIsClicked == null) {
            return;
        }

        // Only one tab button may be selected at a time.
        for (Button item : mTabs) {
            if (item.isSelected()) {
                item.setSelected(false);
            }
        }

        mBtnIsClicked.getTab().setSelected(true);
        
        Bundle bundle = new Bundle();
        // The artist data reaches the new tab fragment under ARTIST_DATA, which
        // BaseArtistFragment.onCreate reads back.
        bundle.putSerializable(BaseArtistFragment.ARTIST_DATA, mArtistData);
        getFragmentTabsController().switchFragment(mBtnIsClicked.getFragment(), bundle);
        // Starts the 200 ms window in which onClick ignores further clicks.
        mClickedTime = System.currentTimeMillis();
    }

    public void doCheckToShowQuestionScreen() {

        MyPreferences mySetting = new MyPreferences(mPlayListActivity);

        // When the preference reports true the tab opens at once; otherwise the explanation dialog
        // decides.
        if (mySetting.getAnalyticsEventSubmit()) {
            transtistTabScreen();
        } else {
            doShowRankingDisplayFunction();
        }
    }

    /**
     * Show ranking function display screens.
     */
    public void doShowRankingDisplayFunction() {
        // Dismisses a dialog that is still showing, so two are never stacked.
        clearConfirmationInstance();

        mExplanationConfirmDialog = ExplanationDialog.newInstance(
                0,
                R.string.exp_msg_ranking_display_function,
                R.string.exp_cancel,
                R.string.exp_btn_questionnaire_display);

        mExplanationConfirmDialog.setDialogListener(mConfirmRankingDisplayFunction);
        mExplanationConfirmDialog.setCancelable(true);
        mExplanationConfirmDialog.show(getFragmentManager(), "doShowRankingDisplayFunction");
    }

    private void clearConfirmationInstance() {
        if (mExplanationConfirmDialog != null) {
            // The reference is dropped only when the dialog is showing; otherwise it is left for
            // the next assignment to replace.
            if (mExplanationConfirmDialog.getDialog() != null && mExplanationConfirmDialog.getDialog().isShowing()) {
                mExplanationConfirmDialog.dismiss();
                mExplanationConfirmDialog = null;
            }
        }
    }

}
