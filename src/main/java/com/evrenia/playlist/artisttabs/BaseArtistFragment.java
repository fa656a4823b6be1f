/*
 * Base for artist tab fragments that must resolve the current artist to a single profile before
 * loading their content. It first requests album info for the artist data passed in the fragment
 * arguments. If that yields one usable artist, or several results that reduce to one distinct
 * artist code, the subclass's doRequestAfterSelectedArtist receives that profile; several distinct
 * artists open a selection dialog instead. Any empty, malformed, failed or no-content answer falls
 * back to a search by artist name, which again proceeds, offers a choice or shows an error in the
 * given text view. A progress layout owned by the activity is shown while requests run.
 */
package com.evrenia.playlist.artisttabs;

import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.explanation.CDJournalRequestManager;
import com.evrenia.explanation.CdInfoObject;
import com.evrenia.explanation.ExplanationSelectAlbumDialog;
import com.evrenia.network.NasContentsDB;
import com.evrenia.playlist.artisttabs.Entity.ArtistProfile;
import com.evrenia.playlist.artisttabs.profile.ArtistProfileResponseEntity;
import com.evrenia.utility.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wellavio.cdreco.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseArtistFragment extends BaseFragment {

    public static String ARTIST_DATA = "artist_data";
    public static int RESPONSE_SUCCESS = 200;

    private View mHeaderView = null;
    private LinearLayout mTabsHost = null;

    public NasContentsDB mNasDB = null;

    /**
     * The artist being shown, read from the arguments in onCreate; the name search also clears its
     * Album field.
     */
    public TrackData mArtistData = null;

    public LinearLayout mProgressBar;
    protected CDJournalRequestManager mCdJournalRequestManager = new CDJournalRequestManager();

    /**
     * Status code taken from the request manager after each successful response and after the name
     * search's failure callbacks.
     */
    public String statusCode;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Relies on mPlayListActivity, which BaseFragment.onAttach sets before onCreate runs.
        mNasDB = new NasContentsDB(mPlayListActivity.getApplicationContext());

        // Read before super.onCreate because BaseFragment.onCreate calls onCreateBaseFragment, so
        // subclasses already see mArtistData there; without arguments it stays null.
        if (getArguments() != null) {
            // The artist data passed with the tab selection
            mArtistData = (TrackData) getArguments().getSerializable(ARTIST_DATA);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPrepareCreateView() {
        super.onPrepareCreateView();
        // The progress layout belongs to the activity, so every artist tab fragment shows and
        // hides the same view.
        mProgressBar = mPlayListActivity.getmArtistTabsProgressBar();
        mProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks on the progress layout so the tab items underneath can't be touched
            }
        });
    }

    /**
     * Shows the given string resource in the label and makes it visible; each request hides the
     * label again when it starts.
     */
    public void showErrorMessage(TextView getEntityPartsLabel,int Msgid) {
        getEntityPartsLabel.setText(Msgid);
        getEntityPartsLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false when there is no connection, with the no-internet message already shown.
     */
    public boolean isNetworkConnected(TextView getEntityPartsLabel) {
        if (!CommonUtils.isConnectNetWork(mPlayListActivity)) {
            showErrorMessage(getEntityPartsLabel,R.string.msg_no_internet);
            return false;
        }
        return true;
    }


    /**
     * Entry point of the lookup: tvNoData is hidden at the start and receives any error message,
     * and nothing is requested while offline.
     */
    public void doRequestGetMultipleArtist(final TextView tvNoData) {
        tvNoData.setVisibility(View.GONE);
        if (!isNetworkConnected(tvNoData)) {
            return;
        }
        // The album-info request is sent the whole artist data, including any album that
        // ArtistTabsFragment filled in.
        mCdJournalRequestManager.reqCDJournalGetAlbumInfo(mArtistData,
                new CDJournalRequestManager.IRequestListener() {

                    @Override
                    public void onRequest() {
                        mProgressBar.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onSuccess(Object response) {
                        mProgressBar.setVisibility(View.GONE);
                        tvNoData.setVisibility(View.GONE);
                        // Load the content of information from object.
                        if(response != null)  {
                            String jsonStr = String.valueOf(response);
                            statusCode = mCdJournalRequestManager.getStatusCode();
                            Log.d("profile", jsonStr);
                            try {
                                JSONObject jObj = new JSONObject(jsonStr);

                                // Only the first data entry is examined, and data, results and
                                // artists must each be non-empty before a profile is built.
                                CdInfoObject cdInfoObject = new CdInfoObject(jObj);
                                if (cdInfoObject.data !=null && !cdInfoObject.data.isEmpty()) {
                                    if (cdInfoObject.data.get(0).results != null && !cdInfoObject.data.get(0).results.isEmpty()) {
                                        // A single result is used directly when it names an
                                        // artist; its first artist, its first song if any, and its
                                        // title fill the profile.
                                        if (cdInfoObject.data.get(0).results.size() == 1) {
                                            if (cdInfoObject.data.get(0).results.get(0).artists != null
                                                    && cdInfoObject.data.get(0).results.get(0).artists.size() > 0) {
                                                ArtistProfile artistProfile = new ArtistProfile();
                                                artistProfile.namecd = cdInfoObject.data.get(0).results.get(0).artists.get(0).namecd;
                                                artistProfile.namenm = cdInfoObject.data.get(0).results.get(0).artists.get(0).namenm;
                                                artistProfile.namenme = cdInfoObject.data.get(0).results.get(0).artists.get(0).namenme;
                                                artistProfile.namenmk = cdInfoObject.data.get(0).results.get(0).artists.get(0).namenmk;
                                                artistProfile.profile = cdInfoObject.data.get(0).results.get(0).artists.get(0).profile;

                                                if (cdInfoObject.data.get(0).results.get(0).songs != null && cdInfoObject.data.get(0).results.get(0).songs.size() > 0) {
                                                    artistProfile.songnm = cdInfoObject.data.get(0).results.get(0).songs.get(0).songnm;
                                                }
                                                artistProfile.albumnm = cdInfoObject.data.get(0).results.get(0).titlenm;

                                                doRequestAfterSelectedArtist(artistProfile);

                                            } else {
                                                Log.d("profile", "Not found(3) !!");
                                                __doRequestGetMultipleArtist(tvNoData);
                                            }

                                        } else {
                                            // With several results, a profile is built from the
                                            // first artist of each result that has one, keeping
                                            // the first profile per artist code in result order;
                                            // for example, results with codes X, X, Y give two
                                            // profiles (X from the first result, then Y) and open
                                            // the dialog, while X, X alone give one profile that
                                            // is used directly.
                                            int nSize = cdInfoObject.data.get(0).results.size();

                                            HashMap<String, ArtistProfile> hashMap = new HashMap<String, ArtistProfile>();
                                            ArrayList<ArtistProfile> lstProfiles = new ArrayList<ArtistProfile>();
                                            for(int i =0; i<nSize;i++) {
                                                if (cdInfoObject.data.get(0).results.get(i).artists != null
                                                        && cdInfoObject.data.get(0).results.get(i).artists.size() > 0) {
                                                    ArtistProfile artistProfile = new ArtistProfile();
                                                    artistProfile.namecd = cdInfoObject.data.get(0).results.get(i).artists.get(0).namecd;
                                                    artistProfile.namenm = cdInfoObject.data.get(0).results.get(i).artists.get(0).namenm;
                                                    artistProfile.namenme = cdInfoObject.data.get(0).results.get(i).artists.get(0).namenme;
                                                    artistProfile.namenmk = cdInfoObject.data.get(0).results.get(i).artists.get(0).namenmk;
                                                    artistProfile.profile = cdInfoObject.data.get(0).results.get(i).artists.get(0).profile;

                                                    if (cdInfoObject.data.get(0).results.get(i).songs != null && cdInfoObject.data.get(0).results.get(i).songs.size() > 0) {
                                                        artistProfile.songnm = cdInfoObject.data.get(0).results.get(i).songs.get(0).songnm;
                                                    }
                                                    artistProfile.albumnm = cdInfoObject.data.get(0).results.get(i).titlenm;

                                                    // keep only the first profile for each artist code
                                                    if (!hashMap.containsKey(artistProfile.namecd)) {
                                                        hashMap.put(artistProfile.namecd, artistProfile);
                                                        lstProfiles.add(artistProfile);
                                                    }
                                                }
                                            }

                                            // Two or more distinct artists need a choice, one
                                            // proceeds, and none falls back to the name search.
                                            if (lstProfiles.size() > 1) {
                                                showSelectArtistMutipleDialog(lstProfiles);
                                            } else if (lstProfiles.size() > 0) {
                                                doRequestAfterSelectedArtist(lstProfiles.get(0));
                                            } else {
                                                __doRequestGetMultipleArtist(tvNoData);
                                            }
                                        }
                                    } else {
                                        Log.d("profile", "Not found(2) !!");
                                        __doRequestGetMultipleArtist(tvNoData);
                                    }
                                } else {
                                    Log.d("profile", "Not found(1) !!");
                                    __doRequestGetMultipleArtist(tvNoData);
                                }

                            } catch (JSONException e) {
                                // Unparseable JSON also falls back to the name search rather than
                                // showing an error.
                                Log.d("profile", "Not found(4) !!");
                                __doRequestGetMultipleArtist(tvNoData);
                            }
                        } else {
                            Log.d("profile", "Not found(5) !!");
                            __doRequestGetMultipleArtist(tvNoData);
                        }

                    }

                    @Override
                    public void onFail(String response) {
                        Log.d("profile", "onFail");
                        // A failure or empty answer from the album lookup is not shown to the
                        // user; it only triggers the name search.
                        __doRequestGetMultipleArtist(tvNoData);
                    }

                    @Override
                    public void onNoContent() {
                        Log.d("profile", "onNoContent");
                        __doRequestGetMultipleArtist(tvNoData);
                    }
                });

    }

    /**
     * Fallback lookup by artist name alone; each of its outcomes either proceeds, asks for a
     * choice or shows a message in tvNoData, with no further fallback.
     */
    private void __doRequestGetMultipleArtist(final TextView tvNoData) {
        tvNoData.setVisibility(View.GONE);
        if (!isNetworkConnected(tvNoData)) {
            // The album request's fail and no-content callbacks leave the progress layout as it
            // was, so it is hidden here when this fallback cannot start.
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        mCdJournalRequestManager.reqCDJournalGetMultipleArtist(
                mArtistData.Artist, new CDJournalRequestManager.IRequestListener() {

                    @Override
                    public void onRequest() {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Object response) {
                        mProgressBar.setVisibility(View.GONE);
                        tvNoData.setVisibility(View.GONE);
                        // Load the content of information from object.
                        String jsonStr = (String) response;
                        statusCode = mCdJournalRequestManager.getStatusCode();
                        Log.d("profile", jsonStr);
                        // The album is cleared in the shared artist data once the name search
                        // answers, so later requests built from mArtistData carry no album.
                        mArtistData.Album = "";
                        Gson gson = new Gson();
                        try{
                            ArtistProfileResponseEntity responseEntity = gson.fromJson(jsonStr, ArtistProfileResponseEntity.class);

                            // One non-null profile proceeds, several open the selection dialog,
                            // and an empty or null list shows the subclass's not-found message.
                            List<ArtistProfile> mlistArtistProfile = (ArrayList<ArtistProfile>)responseEntity.getData();
                            if (mlistArtistProfile != null && mlistArtistProfile.size() > 0) {
                                if (mlistArtistProfile.size() == 1) {
                                    if (mlistArtistProfile.get(0) != null) {
                                        doRequestAfterSelectedArtist(mlistArtistProfile.get(0));
                                    }
                                } else {
                                    showSelectArtistMutipleDialog(mlistArtistProfile);
                                }
                            } else {
                                showErrorMessage(tvNoData,getMessageDataNotFound());
                            }
                        } catch (JsonSyntaxException e) {
                            showErrorMessage(tvNoData,R.string.msg_failed_to_get_data_jornal);
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFail(String response) {
                        mProgressBar.setVisibility(View.GONE);
                        statusCode = mCdJournalRequestManager.getStatusCode();
                        showErrorMessage(tvNoData,R.string.msg_failed_to_get_data_jornal);
                    }

                    @Override
                    public void onNoContent() {
                        mProgressBar.setVisibility(View.GONE);
                        statusCode = mCdJournalRequestManager.getStatusCode();
                        showErrorMessage(tvNoData,getMessageDataNotFound());
                    }
                });

    }

    private void showSelectArtistMutipleDialog(List<ArtistProfile> artistProfiles) {

        final ExplanationSelectAlbumDialog multiProfileDialog = ExplanationSelectAlbumDialog.newInstance(getTitleDialogMultipleSelection(), 3);
        multiProfileDialog.updateDataProfile(artistProfiles);
        multiProfileDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click without a parent or view is treated as a cancel and pops back to the
                // first-tab entry.
                if (parent != null && view != null) {
                    final ListView lvSelectAlbum = multiProfileDialog.getmLvSelectAlbum();
                    // The chosen profile is taken from the dialog's list view at the clicked
                    // position.
                    final ArtistProfile artistProfile = (ArtistProfile) lvSelectAlbum.getItemAtPosition(position);
                    if (artistProfile != null) {
                        doRequestAfterSelectedArtist(artistProfile);
                    }
                } else {
                    cancelSelectMultipleArtist();
                }
            }
        });

        // Showing a dialog fragment after state is saved raises an error, so the dialog is shown
        // only when a manager exists and the fragment is resumed; otherwise the lookup simply
        // stops.
        if (getFragmentManager() != null && isResumed()) {
            multiProfileDialog.show(getFragmentManager(), "showSelectArtistMutipleDialog");
        }

    }

    /**
     * Pops the back stack up to and including the first-tab entry; does nothing when the fragment
     * has no manager or the activity has no controller.
     */
    protected void cancelSelectMultipleArtist() {
        final FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null) {
            final FragmentTabsControler fragmentTabsControler = getFragmentTabsController();
            if(fragmentTabsControler != null) {
                fragmentManager.popBackStack(fragmentTabsControler.getTheFirstTabSelected(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

        }
    }

    /**
     * String resource shown when a search finds no artist.
     */
    protected abstract int getMessageDataNotFound();

    /**
     * Receives the single resolved profile from whichever path chose it: one album-info result,
     * one distinct artist, one name-search result or a dialog pick.
     */
    protected abstract void doRequestAfterSelectedArtist(ArtistProfile artistProfile);

    /**
     * String resource used as the selection dialog's title.
     */
    protected abstract int getTitleDialogMultipleSelection();

}
