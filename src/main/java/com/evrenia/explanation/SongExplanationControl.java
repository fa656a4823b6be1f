/*
 * Drives the song-explanation panel of the audio player screen. It requests TYPE-3 song data for
 * the playing track. If one song comes back it is used directly; if several come back the user
 * picks one in a dialog. It then requests TYPE-2 artist data for that song and renders album,
 * song, release date, disc/track, artist lines and a comment into two pinchable text views. The
 * heart button's state is read from and written to local Iine records keyed by kcd, disc and track
 * number. mInfoType3Song, mInfoType2Song and currentIine carry state from the load callbacks to
 * rendering and to heart taps.
 */
package com.evrenia.explanation;

import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrenia.cdcreater.view.ArtworkView;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.player.AudioPlayInfo;
import com.evrenia.player.AudioPlayerActivity;
import com.evrenia.playlist.artisttabs.URLDetectorUtil;
import com.evrenia.utility.CommonUtils;
import com.evrenia.wizard.UserQSimpleActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.wellavio.cdreco.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SongExplanationControl {
    /**
     * Host screen, used for strings, preferences, application context, starting the questionnaire
     * and reading the current audio info.
     */
    private AudioPlayerActivity  mAudioPlayerActivity = null;
    /**
     * Issues the TYPE-3 and TYPE-2 requests; results come back through IRequestListener callbacks
     * handled below.
     */
    private CDJournalRequestManager mCdJournalRequestManager;

    private ProgressBar mLoadProgress;
    private TextView tvNotify;
    private ArtworkView listTrackImage;

    private FragmentManager mFragmentManager;
    private ExplanationFooterView mExplanationFooterView;
    private ExplanationSelectAlbumDialog mExplanationSelectAlbumDialog;
    /**
     * Outside listener set through setOnSelectAlbumCallback; the ranking dialog and the album
     * selection dialog both forward to it, and each forward is skipped while it is null.
     */
    private OnExplanationCallback mSelectAlbumCallback;

    /**
     * Ranking confirmation dialog; a new instance replaces it on each doShowRankingDisplayFunction
     * call.
     */
    private ExplanationDialog mExplanationConfirmDialog;
    private LinearLayout expContentView;
    private TextViewPinchable tvArtistInfo;
    private CustomScroll scrollView;
    private TextViewPinchable tvComment;
    private SongType2Information mSongType2Information;
    private SongType3Information mSongType3Information;
    /**
     * First TYPE-2 item; supplies artist and namecd when a heart tap inserts a new record.
     */
    private SongType2Information.InfoType2Song mInfoType2Song;
    private List<SongType2Information.InfoType2Song> mInfoType2SongList;
    /**
     * Song chosen from the TYPE-3 list, set directly when the list has a single song or by the
     * selection dialog otherwise.
     */
    private SongType3Information.InfoType3Song mInfoType3Song;
    private RelativeLayout expLayout;
    /**
     * Index of the chosen TYPE-3 song: -1 until a song is chosen, 0 for a single result, or the
     * position tapped in the dialog.
     */
    private int mSelectedIndex = -1;
    private Handler mHandler = new Handler();
    /**
     * Last TYPE-3 response as text, kept after each successful request while the panel is visible.
     */
    private String responseDataForLog = "";

    /**
     * Like record of the displayed song; updateUI loads it from storage and the heart listener
     * replaces it after each tap.
     */
    public Iine currentIine;

    /**
     * Ranking dialog buttons: left and cancel are passed to mSelectAlbumCallback, and right opens
     * the questionnaire.
     */
    private OnExplanationCallback mConfirmRankingDisplayFunction = new OnExplanationCallback() {

        @Override
        public void onLeftButtonClicked() {
            if (mSelectAlbumCallback!= null){
                mSelectAlbumCallback.onLeftButtonClicked();
            }
        }

        @Override
        public void onRightButtonClicked() {
            // Records the player screen's simple class name as the questionnaire's origin before
            // the activity starts.
            new MyPreferences(mAudioPlayerActivity).setConfirmExpQuestionnaireFrom(AudioPlayerActivity.class.getSimpleName());
            Intent intent = new Intent(mAudioPlayerActivity, UserQSimpleActivity.class);
            mAudioPlayerActivity.startActivity(intent);
        }

        @Override
        public void onCancelButtonClicked() {
            if (mSelectAlbumCallback != null) {
                mSelectAlbumCallback.onCancelButtonClicked();
            }
        }

    };

    /**
     * expLayout must contain every view id that initViews looks up, with matching view classes, or
     * the casts fail.
     */
    public SongExplanationControl(AudioPlayerActivity activity ,FragmentManager mgr, RelativeLayout fragment) {
        this.mAudioPlayerActivity = activity;
        this.mFragmentManager = mgr;
        this.expLayout = fragment;

        // Returning true consumes any touch that reaches the panel itself, so it does not pass
        // through to views behind it.
        this.expLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // initViews runs last because its listeners refer to the request manager and the activity
        // set above.
        this.mCdJournalRequestManager = new CDJournalRequestManager();
        initViews();
    }

    private void initViews() {
        listTrackImage = (ArtworkView) expLayout.findViewById(R.id.list_track_image);
        tvNotify = (TextView) expLayout.findViewById(R.id.tv_exp_notify);
        mLoadProgress = (ProgressBar) expLayout.findViewById(R.id.progressLoading);
        expContentView = (LinearLayout) expLayout.findViewById(R.id.expContent);
        tvComment = (TextViewPinchable) expLayout.findViewById(R.id.tvComment);
        tvArtistInfo = (TextViewPinchable) expLayout.findViewById(R.id.tvArtistInfo);
        // Each pinchable text view receives the other as its related view, so both are wired both
        // ways.
        tvComment.setRelativeTextView(tvArtistInfo);
        tvArtistInfo.setRelativeTextView(tvComment);
        scrollView = (CustomScroll) expLayout.findViewById(R.id.custom_scroll);
        // Zoom gestures on the scroll view go to tvComment.onScaleAction, and its boolean result
        // is returned to the scroll view.
        scrollView.listener = new CustomScroll.ZoomListener() {
            @Override
            public boolean onScale(float scale) {
                return tvComment.onScaleAction(scale);
            }
        };

        // Progress and notice start hidden until a load begins.
        mLoadProgress.setVisibility(View.GONE);
        tvNotify.setVisibility(View.GONE);
        mExplanationFooterView = (ExplanationFooterView) expLayout.findViewById(R.id.exp_footer);
        // Reload requests TYPE-3 data again for whatever audio is playing now; if
        // getCurrentAudioInfo throws RemoteException, the trace is printed and nothing loads.
        mExplanationFooterView.setReloadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mAudioPlayerActivity != null) {
                        AudioPlayInfo audioInfo = mAudioPlayerActivity.getCurrentAudioInfo();
                        if (audioInfo != null) {
                            doLoadSongInfoType3(audioInfo);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // Each heart state change counts as one tap. If a stored record exists, it is updated with
        // pushCount + 1. If not, a new record is inserted with pushCount 1 and send flag 0.
        mExplanationFooterView.setOnHeartStateChangeListener(new OnHeartStateChangeListener() {
            // Collects every Iine the listener builds; additions are synchronized on the list.
            List<Iine> iineList = new ArrayList<>();
            private boolean needSendLog = false;

            public void onHeartStateChanged(HeartButtonState state) {
                // Column order: kind, title, album, album artist, artist, track no, disc no,
                // push count, push datetime, send flag, kcd, namecd
                ContentValues values = new ContentValues();
                // Existing record: every column is copied, with the count raised and the time
                // refreshed. The row is then updated using kind, kcd, disc and track as the key.
                if (currentIine != null) {
                    values.put(Iine.COL.get(0), currentIine.kind);
                    values.put(Iine.COL.get(1), currentIine.trackTitle);
                    values.put(Iine.COL.get(2), currentIine.trackAlbum);
                    values.put(Iine.COL.get(3), currentIine.trackAlbumArtist);
                    values.put(Iine.COL.get(4), currentIine.trackArtist);
                    values.put(Iine.COL.get(5), currentIine.trackNo);
                    values.put(Iine.COL.get(6), currentIine.trackDiscNo);
                    // For example, a stored count of 2 is written as 3.
                    values.put(Iine.COL.get(7), currentIine.pushCount + 1);
                    values.put(Iine.COL.get(8), (int) (new Date().getTime()) * 1000);
                    values.put(Iine.COL.get(9), currentIine.sendFlg);
                    values.put(Iine.COL.get(10), currentIine.kcd);
                    values.put(Iine.COL.get(11), currentIine.namecd);
                    IineHelper.update(mAudioPlayerActivity.getApplicationContext(), values, currentIine.kind, currentIine.kcd, currentIine.trackDiscNo, currentIine.trackNo);
                } else {
                    // New record: kind is written as 0.
                    values.put(Iine.COL.get(0), 0);

                    String trackTitle = null;
                    String trackAlbum = null;
                    Integer trackNo = null;
                    Integer trackDiscNo = null;
                    String cdID = null;
                    String trackArtist = null;
                    String actnm = null;
                    String namecd = null;

                    // Song fields come from the chosen TYPE-3 song. If none is chosen they stay
                    // null, and nulls are put into the values.
                    if (mInfoType3Song != null) {
                        trackTitle = mInfoType3Song.songnm;
                        trackAlbum = mInfoType3Song.titlenm;
                        trackNo = mInfoType3Song.trackno;
                        trackDiscNo = mInfoType3Song.discno;
                        cdID = mInfoType3Song.kcd;
                    }
                    values.put(Iine.COL.get(1), trackTitle);
                    values.put(Iine.COL.get(2), trackAlbum);
                    values.put(Iine.COL.get(5), trackNo);
                    values.put(Iine.COL.get(6), trackDiscNo);
                    values.put(Iine.COL.get(10), cdID);

                    // Artist comes from the first TYPE-2 item, with a null or empty actnm replaced
                    // by the unknown-artist string. The same value fills both the album artist and
                    // artist columns.
                    if (mInfoType2Song != null) {
                        if (mInfoType2Song.actnm == null || mInfoType2Song.actnm.isEmpty()) {
                            actnm = mAudioPlayerActivity.getString(R.string.unknown_artist);
                        } else {
                            actnm = mInfoType2Song.actnm;
                        }
                        trackArtist = actnm;
                        namecd = mInfoType2Song.namecd;
                    }
                    values.put(Iine.COL.get(3), trackArtist);
                    values.put(Iine.COL.get(4), trackArtist);
                    values.put(Iine.COL.get(11), namecd);
                    values.put(Iine.COL.get(7), 1);
                    values.put(Iine.COL.get(8), (int) (new Date().getTime()) * 1000);
                    values.put(Iine.COL.get(9), 0);
                    IineHelper.insert(mAudioPlayerActivity.getApplicationContext(), values);
                }
                // Rebuilding currentIine from the written values means the next tap takes the
                // update branch. For example, an insert writes count 1, and the next tap writes 2.
                currentIine = new Iine(values);
                synchronized (iineList) {
                    iineList.add(currentIine);
                }
            }
        });
    }

    /**
     * Shows album art from encoded image bytes. Null bytes, or bytes BitmapFactory cannot decode,
     * show the nojacket placeholder.
     */
    public void updateJacket(byte[] binary) {
        if (binary != null) {
            Bitmap bm = BitmapFactory.decodeByteArray(binary, 0, binary.length);
            if (bm == null) {
                listTrackImage.setImageResource(R.drawable.nojacket);
                return;
            }
            int width = bm.getWidth();
            int height = bm.getHeight();

            // Downscales only when both sides exceed 2000 pixels. Each ratio is an integer
            // division, and the larger one is used. For example, 4500x3000 gives wscale 2 and
            // hscale 1, so scale 2 gives 2250x1500.
            if (width > 2000 && height > 2000) {
                float wscale = (float) (width / 2000);
                float hscale = (float) (height / 2000);
                float scale = Math.max(wscale, hscale);
                bm = Bitmap.createScaledBitmap(bm, (int) (width / scale), (int) (height / scale), false);
            }
            listTrackImage.setImageBitmap(bm);
        } else{
            listTrackImage.setImageResource(R.drawable.nojacket);
        }
    }

    /**
     * show dialog request Ranking display function
     */
    public void doShowRankingDisplayFunction() {
        // force close if still showing, then create new
        clearConfirmationInstance();

        mExplanationConfirmDialog = ExplanationDialog.newInstance(0,
                R.string.exp_msg_ranking_display_function,
                R.string.exp_cancel,
                R.string.exp_btn_questionnaire_display);

        // The dialog's buttons are handled by mConfirmRankingDisplayFunction.
        mExplanationConfirmDialog.setDialogListener(mConfirmRankingDisplayFunction);
        // This dialog can be dismissed by back or outside touch, unlike the album selection
        // dialog.
        mExplanationConfirmDialog.setCancelable(true);
        mExplanationConfirmDialog.show(mFragmentManager, "doShowRankingDisplayFunction");

    }

    /**
     * Dismisses and forgets the confirmation dialog only when its dialog is currently showing.
     * Otherwise the reference is left for the caller to overwrite.
     */
    private void clearConfirmationInstance() {
        if (mExplanationConfirmDialog != null
                && mExplanationConfirmDialog.getDialog() != null
                && mExplanationConfirmDialog.getDialog().isShowing()) {
            mExplanationConfirmDialog.dismiss();
            mExplanationConfirmDialog = null;
        }
    }

    /**
     * Shows the songs from mSongType3Information, which must already be set, as
     * handleSongInfoType3Response does. Any dialog still showing is dismissed first.
     */
    public void doShowMultipleSelectionDialog(List<SongType3Information.InfoType3Song> listTitleLabel) {
        if (mExplanationSelectAlbumDialog != null
                && mExplanationSelectAlbumDialog.getDialog() != null
                && mExplanationSelectAlbumDialog.getDialog().isShowing()) {
            mExplanationSelectAlbumDialog.dismiss();
            mExplanationSelectAlbumDialog = null;
        }

        mExplanationSelectAlbumDialog = ExplanationSelectAlbumDialog.newInstance(R.string.exp_title_multiple_songs_selection, 2);
        // The dialog's rows come from the stored TYPE-3 list, so a tapped position indexes that
        // same list below.
        mExplanationSelectAlbumDialog.updateDataSongs(mSongType3Information.getListData());

        mExplanationSelectAlbumDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A real row tap, with both parent and view present, selects that song, records
                // its index and loads its TYPE-2 data. A call with a null parent or view is
                // forwarded as a left-button press.
                if (parent != null && view != null) {
                    mInfoType3Song = mSongType3Information.getListData().get(position);
                    mSelectedIndex = position;
                    doLoadSongInfoType2(mInfoType3Song);
                } else if (mSelectAlbumCallback != null) {
                    mSelectAlbumCallback.onLeftButtonClicked();
                }
                // Position -1 together with id -1 marks a cancel and is forwarded as such.
                if (position == -1 && id == -1) {
                    mSelectAlbumCallback.onCancelButtonClicked();
                }
            }
        });

        // Not cancelable, so the dialog closes only through a row choice or its own controls.
        mExplanationSelectAlbumDialog.setCancelable(false);
        mExplanationSelectAlbumDialog.show(mFragmentManager, "doShowAlbumSelectionDialog");
    }

    public void setOnSelectAlbumCallback(OnExplanationCallback selectAlbumCallback) {
        this.mSelectAlbumCallback = selectAlbumCallback;
    }

    /**
     * show dialog acquisition CDJournal music information TYPE-3 I heard
     */
    public void doLoadSongInfoType3(final AudioPlayInfo info) {
        // A null info does nothing. Otherwise the panel is shown, the old notice and content are
        // hidden and the progress bar appears, all before the network check.
        if (info == null) {
            return;
        }
        if (expLayout.getVisibility() != View.VISIBLE) {
            expLayout.setVisibility(View.VISIBLE);
        }
        tvNotify.setVisibility(View.GONE);
        expContentView.setVisibility(View.GONE);
        mLoadProgress.setVisibility(View.VISIBLE);

        // check network
        if(!isNetworkConnected()){
            // isNetworkConnected has already hidden the progress bar and shown the no-internet
            // notice.
            return;
        }
        // The like button stays off while the request runs. isNetworkConnected has just turned it
        // on, and updateUI turns it on again only after a successful load.
        mExplanationFooterView.disableLikeButton();
        mCdJournalRequestManager.reqCDJournalGetSongInfoType3(info, new CDJournalRequestManager.IRequestListener() {
            @Override
            public void onRequest() {
                // nothing to do
            }

            @Override
            public void onSuccess(Object responseObj) {
                // A response that arrives after the panel was hidden is ignored, but the progress
                // bar is hidden in every case.
                if (expLayout.getVisibility() == View.VISIBLE) {
                    // String.valueOf turns a null object into the text "null", so the null check
                    // is done on the object itself.
                    responseDataForLog = String.valueOf(responseObj);
                    if (responseObj != null) {
                        handleSongInfoType3Response(info, responseDataForLog);
                    } else {
                        showNotifyFailMessage(R.string.msg_failed_to_get_data_jornal);
                    }
                }
                mLoadProgress.setVisibility(View.GONE);
            }

            @Override
            public void onFail(String failString) {
                // A failed request is logged under the "REQ" tag and the user sees the generic
                // retrieval error.
                Log.d("REQ" , "ERR: -  "+ failString);
                showNotifyFailMessage(R.string.msg_failed_to_get_data_jornal);
                mLoadProgress.setVisibility(View.GONE);
            }

            @Override
            public void onNoContent() {
                // No content from the server is reported as song info not found, not as a failure.
                showNotifyFailMessage(R.string.msg_song_info_not_found);
                mLoadProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * process data
     *
     * @param strInfoType3
     */
    private void handleSongInfoType3Response(final AudioPlayInfo info ,String strInfoType3) {
        // Parses the TYPE-3 JSON. A single song goes straight to the TYPE-2 load. Several songs
        // get the player's artist and then the selection dialog. An empty or missing list shows
        // "not found". A JSONException is only printed, leaving the content hidden.
        try {
            JSONObject jsonObject = new JSONObject(strInfoType3);
            mSongType3Information = new SongType3Information(jsonObject);
            if (mSongType3Information.getListData() != null && !mSongType3Information.getListData().isEmpty()) {
                if (mSongType3Information.getListData().size() == 1) {
                    mInfoType3Song = mSongType3Information.getListData().get(0);
                    mSelectedIndex = 0;
                    doLoadSongInfoType2(mInfoType3Song);
                } else {
                    // for case multiple song
                   for(int i = 0 ;i < mSongType3Information.getListData().size(); i++){
                        // Each listed song is given the artist from the playing track's metadata.
                        mSongType3Information.getListData().get(i).artistName = info.mMetaArtist;
                   }
                    doShowMultipleSelectionDialog(mSongType3Information.getListData());
                }
            } else {
                showNotifyFailMessage(R.string.msg_song_info_not_found);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * load song info for TYPE-2
     *
     * @param song3
     */
    protected void doLoadSongInfoType2(SongType3Information.InfoType3Song song3) {
        // Same screen preparation as the TYPE-3 load, but tvComment is also hidden, since updateUI
        // shows it again.
        if (song3 == null) {
            return;
        }
        if (expLayout.getVisibility() != View.VISIBLE) {
            expLayout.setVisibility(View.VISIBLE);
        }
        tvNotify.setVisibility(View.GONE);
        expContentView.setVisibility(View.GONE);
        tvComment.setVisibility(View.GONE);
        mLoadProgress.setVisibility(View.VISIBLE);
        // check network
        if(!isNetworkConnected()){
            return;
        }
        mExplanationFooterView.disableLikeButton();
        // The request is keyed by the chosen TYPE-3 song.
        mCdJournalRequestManager.reqCDJournalGetSongInfoType2(song3, new CDJournalRequestManager.IRequestListener() {
            @Override
            public void onRequest() {
                // nothing to do
            }

            @Override
            public void onSuccess(Object responseObj) {
                // As for TYPE-3, results are dropped if the panel is no longer visible.
                if (expLayout.getVisibility() == View.VISIBLE) {
                    if (responseObj != null) {
                        handleSongInfoType2Response(responseObj.toString());
                    } else {
                        showNotifyFailMessage(R.string.msg_failed_to_get_data_jornal);
                    }
                }
                mLoadProgress.setVisibility(View.GONE);
            }

            @Override
            public void onFail(String failString) {
                Log.d("REQ" , "ERR: -  "+ failString);
                showNotifyFailMessage(R.string.msg_failed_to_get_data_jornal);
                mLoadProgress.setVisibility(View.GONE);
            }

            @Override
            public void onNoContent() {
                showNotifyFailMessage(R.string.msg_song_info_not_found);
                mLoadProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Any failure message also turns the like button off, so nothing can be liked without loaded
     * song data.
     */
    private void showNotifyFailMessage(int resId) {
        mExplanationFooterView.disableLikeButton();
        tvNotify.setText(resId);
        tvNotify.setVisibility(View.VISIBLE);
    }

    /**
     * process data
     *
     * @param strType2
     */
    private void handleSongInfoType2Response(String strType2) {
        // Parses the TYPE-2 JSON. The first item becomes mInfoType2Song and the whole list feeds
        // the artist lines. An empty list shows "not found", and a JSONException is only printed.
        try {
            JSONObject jsonObject = new JSONObject(strType2);
            mSongType2Information = new SongType2Information(jsonObject);
            if (mSongType2Information.getListData() != null && !mSongType2Information.getListData().isEmpty()) {
                mInfoType2Song = mSongType2Information.getListData().get(0);
                mInfoType2SongList = mSongType2Information.getListData();
                updateUI();
            } else {
                showNotifyFailMessage(R.string.msg_song_info_not_found);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the chosen song and sets the heart state. The like button is turned on first because
     * a song is loaded.
     */
    private void updateUI() {
        mExplanationFooterView.enableLikeButton();
        String artist = "";
        String expotext = "";
        String tracktitle = "";
        String heartDetailInfo = "";
        Integer trackDiscNo = null;
        Integer trackNo = null;
        String kcd = null;
        StringBuilder builder = new StringBuilder();
        if (mInfoType2SongList != null) {
            // One "actor : name" line per TYPE-2 item, joined with newlines. For example, two
            // items give "A : X\nB : Y".
            for (SongType2Information.InfoType2Song item : mInfoType2SongList) {
                if (!artist.isEmpty()) {
                    artist = artist + "\n";
                }
                // An empty actnm shows the unknown-artist string, and an empty namenmd shows
                // nothing after the colon.
                String actnm = TextUtils.isEmpty(item.actnm) ? mAudioPlayerActivity.getString(R.string.unknown_artist) : item.actnm;
                String namenmd = TextUtils.isEmpty(item.namenmd) ? "" : item.namenmd;
                String tag = actnm + " : " + namenmd;
                artist = artist + tag;
            }
        }
        if (mInfoType3Song != null) {
            // Four label lines (album, song, release date, disc/track) come before the artist
            // lines in tvArtistInfo.
            builder.append(mAudioPlayerActivity.getString(R.string.exp_song_albumname)).append(mInfoType3Song.titlenm).append("\n");
            builder.append(mAudioPlayerActivity.getString(R.string.exp_song_songname)).append(mInfoType3Song.songnm).append("\n");
            builder.append(mAudioPlayerActivity.getString(R.string.exp_song_realedate)).append(CommonUtils.formatReleaseDate(mAudioPlayerActivity, mInfoType3Song.released)).append("\n");
            // Disc and track are shown as disc/track, for example "1/5".
            builder.append(mAudioPlayerActivity.getString(R.string.exp_song_dicnotrackno)).append(mInfoType3Song.discno).append("/").append(mInfoType3Song.trackno).append("\n");
            tvArtistInfo.setText(builder.toString() + artist);

            // An empty song comment is replaced by a fixed message, so the comment view is never
            // blank.
            if (TextUtils.isEmpty(mInfoType3Song.comment)) {
                expotext = mAudioPlayerActivity.getString(R.string.msg_song_comment_info_empty);
            } else {
                expotext = mInfoType3Song.comment;
            }

            tracktitle = mInfoType3Song.songnm;
            kcd = mInfoType3Song.kcd;
            trackDiscNo = mInfoType3Song.discno;
            trackNo = mInfoType3Song.trackno;
            // Key made from kcd, album, disc, track and song title. It is compared with the stored
            // record so a like is shown only when the album and title match too.
            heartDetailInfo = mInfoType3Song.kcd + "_" + mInfoType3Song.titlenm + "_" + mInfoType3Song.discno + "_" + mInfoType3Song.trackno + "_" + tracktitle;
        } else {
            tvArtistInfo.setText("");
        }

        // The builder is reused for the comment text.
        builder.setLength(0);
        builder.append(mAudioPlayerActivity.getResources().getString(R.string.exp_song_exp));
        builder.append(expotext);
        // The explanation label and comment are passed through makeURLLinks before display.
        tvComment.setText(URLDetectorUtil.makeURLLinks(builder.toString()));
        HeartButtonState state = HeartButtonState.Normal;
        // Stored likes are looked up only when kcd, disc and track are all known. Otherwise the
        // state stays Normal.
        if(kcd != null && trackDiscNo != null && trackNo != null){
            currentIine = IineHelper.getIine(mAudioPlayerActivity.getApplicationContext(), IineHelper.TRACK, kcd , trackDiscNo , trackNo);
            if(currentIine != null && heartDetailInfo.equals(currentIine.kcd + "_" + currentIine.trackAlbum + "_" + currentIine.trackDiscNo + "_" + currentIine.trackNo + "_"+ currentIine.trackTitle)) {
                // Count 0 stays Normal, counts 1 to 3 map to Like1 to Like3, and anything above 3
                // stays at Like3. A negative count falls to default and stays Normal.
                switch (currentIine.pushCount) {
                    case 0:
                        break;

                    case 1:
                        state = HeartButtonState.Like1;
                        break;

                    case 2:
                        state = HeartButtonState.Like2;
                        break;

                    case 3:
                        state = HeartButtonState.Like3;
                        break;

                    default:
                        if(currentIine.pushCount > 3){
                            state = HeartButtonState.Like3;
                        }
                        break;
                }
            }
        }

        // The heart state is set before the content becomes visible.
        mExplanationFooterView.setRoleState(state);
        expContentView.setVisibility(View.VISIBLE);
        tvComment.setVisibility(View.VISIBLE);
    }

    /**
     * Has side effects on both branches. When offline it shows the no-internet notice, hides
     * progress, disables liking and returns false. When online it enables liking and returns true.
     */
    private boolean isNetworkConnected(){
        if (!CommonUtils.isConnectNetWork(this.mAudioPlayerActivity)) {
            tvNotify.setText(R.string.msg_no_internet);
            tvNotify.setVisibility(View.VISIBLE);
            mLoadProgress.setVisibility(View.GONE);
            mExplanationFooterView.disableLikeButton();
            return false;
        }

        mExplanationFooterView.enableLikeButton();
        return true;
    }
}
