/*
 * Shows a full-screen dialog with album information for one track. It requests album data from a
 * CD journal service and parses the JSON reply. It then fills the views directly, or lets the user
 * pick one album in a separate selection dialog when several match. Callers hand over the activity
 * and track through initData before the dialog is created; onCreateDialog then inflates the views
 * and starts the request, and onStart sizes the window and clears the frame backgrounds. A heart
 * button in the footer stores a per-album like count locally. The album code, name, artist and
 * reply status are kept in fields that sendLog reports to the application's analytics when the
 * dialog closes.
 */
package com.evrenia.explanation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdcreater.view.ArtworkView;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.cdripper.AlbumItem;
import com.evrenia.network.CDJournalDB;
import com.evrenia.playlist.PlayListActivity;
import com.evrenia.playlist.artisttabs.JacketUtil;
import com.evrenia.playlist.artisttabs.URLDetectorUtil;
import com.evrenia.utility.CommonUtils;
import com.evrenia.wizard.UserQSimpleActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.wellavio.cdreco.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment whose state lives in instance fields filled by initData and by the request
 * callbacks, so an instance created without initData has no activity or track and is dismissed
 * straight away in onCreateDialog.
 */
public class CdInfoControl extends DialogFragment {
    /**
     * CD Info Dialog tag.
     */
    public static final String CDINFO_DIALOG_TAG = "cdinfo_dialog";

    /**
     * Activity context.
     */
    private Activity mActivity;

    /**
     * isClose: Flag indicate Dialog is closed
     */
    private boolean isClosed = false;

    /**
     * UI element
     */
    private ExplanationFooterView mExplanationFooterView;
    /**
     * Single message line reused for the offline, not-found and failure messages; hidden again
     * whenever a new request starts.
     */
    private TextView tvNotify;
    /**
     * Loading indicator shown by doRequestAlbumInfo and hidden by each reply callback and by the
     * offline check.
     */
    private ProgressBar mLoadProgress;
    /**
     * Container for the album details; stays hidden until updateUICdInfo fills it, or until a
     * cancelled pick after a reload shows it again.
     */
    private LinearLayout expContentView;
    private ArtworkView listTrackImage;
    private TextView tvAlbumName;
    /**
     * Receives the label followed by the result's kumisu value in updateUICdInfo.
     */
    private TextView tvSongName;
    /**
     * Receives the edition line (limited or normal) built in updateUICdInfo.
     */
    private TextView tvReleaseDate;
    /**
     * Receives the release-date line built in updateUICdInfo.
     */
    private TextView tvDiscNoTrackNo;
    /**
     * Hidden whenever album data is shown.
     */
    private TextView tvLyrics;
    private TextView tvComposer;
    /**
     * Receives the combined review, artist profile and song list text, with URLs turned into
     * links.
     */
    private TextViewPinchable tvComment;

    /**
     * Dialog View
     */
    private View dialogView;

    /**
     * Handler variable
     */
    private Handler mHandler = new Handler();

    /**
     * CDJournalRequestManager
     */
    private CDJournalRequestManager mCdJournalRequestManager;

    /**
     * Track Data
     */
    private TrackData mTrackdata;

    /**
     * CDInfoObject
     */
    private CdInfoObject mCdInfoObject;

    /**
     * isReload flag: User click reload button
     */
    private boolean isReload = false;

    /**
     * log named artist
     */
    private String logArtistName = "";

    /**
     * log kcd;
     */
    private String logKcd = "";

    /**
     * log album name;
     */
    private String logAlbumName = "";

    /**
     * status code response
     */
    private String statusCode;

    /**
     * Result for current album selected
     */
    private CdInfoObject.Result targetResult;

    /**
     * Album results for Multiple selection option are available
     */
    private List<CdInfoObject.Result> mAlbumResults;

    /**
     * Album current Iine
     */
    private Iine currentIine;

    /**
     * Dialog elements
     */
    private ExplanationDialog mExplanationConfirmDialog;
    /**
     * Album picker shown when a reply holds more than one result; a new instance is created each
     * time it is shown.
     */
    private ExplanationSelectAlbumDialog mExplanationSelectAlbumDialog;
    private OnExplanationCallback mSelectAlbumCallback;

    /**
     * Confirm Ranking Display Function callback
     */
    private OnExplanationCallback mConfirmRankingDisplayFunction = new OnExplanationCallback() {

        @Override
        public void onRightButtonClicked() {
            // The source activity name is written to preferences before startActivity, so it is
            // already stored when the questionnaire activity starts.
            MyPreferences mPreferences = new MyPreferences(mActivity);
            // set from activity.
            mPreferences.setConfirmExpQuestionnaireFrom(PlayListActivity.class
                    .getSimpleName());

            // launch questionnaire.
            Intent lIntent = new Intent(mActivity,
                    UserQSimpleActivity.class);
            // Uses mActivity, so this callback relies on initData or onCreateDialog having set it.
            mActivity.startActivity(lIntent);
        }

        // The left and cancel buttons add no action of their own here.
        @Override
        public void onLeftButtonClicked() {

        }

        @Override
        public void onCancelButtonClicked() {

        }
    };

    /**
     * Whether the dialog has been closed.
     */
    public boolean isClosed() {
        // True after the close button or the Back key; reset to false when the dialog is created
        // and when the user reloads.
        return isClosed;
    }

    /**
     * Set album selection callback.
     */
    public void setOnSelectAlbumCallback(OnExplanationCallback callback) {
        mSelectAlbumCallback = callback;
    }

    /**
     * Initialize data for Dialog
     */
    public void initData (Activity activity, TrackData trackdata) {
        // Must be called before the dialog is created, otherwise onCreateDialog treats the
        // instance as invalid and dismisses it.
        mActivity = activity;
        mTrackdata = trackdata;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Dialog: fullscreen
        Dialog d = getDialog();
        // getDialog returns null when showsDialog is false, as set by the invalid-activity branch
        // of onCreateDialog.
        if (d != null) {
            int width = 0;
            int height = 0;
            // The window is sized to the whole display in pixels so the dialog covers the screen.
            final WindowManager mWindowManager = (WindowManager) mActivity
                    .getSystemService(Context.WINDOW_SERVICE);
            // Both branches read the display size; above API 8 through getWidth and getHeight,
            // otherwise through getSize.
            if (Build.VERSION.SDK_INT > 8) {
                width = mWindowManager.getDefaultDisplay().getWidth();
                height = mWindowManager.getDefaultDisplay().getHeight();
            } else {
                final Point pt = new Point();
                mWindowManager.getDefaultDisplay().getSize(pt);
                width = pt.x;
                height = pt.y;
            }
            // Existing window attributes are copied first, so only width and height change and
            // settings such as flags and gravity are kept.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams();
            p.copyFrom(d.getWindow().getAttributes());
            p.width  = width;
            p.height = height;
            d.getWindow().setAttributes(p);
        }
        // Runs here, after the window exists, so dialogView already has its window frame parents
        // and their backgrounds become transparent too.
        clearBackgrounds(dialogView);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // mActivity is null when initData was not called, for example when the system recreates
        // the fragment; the flag marks that case for the end of this method.
        boolean invalidActivity = false;
        if (mActivity == null) {
            mActivity = getActivity();
            invalidActivity = true;
        }

        // Each dialog gets its own request manager; its status code is read back after each reply
        // and reported by sendLog.
        mCdJournalRequestManager = new CDJournalRequestManager();

        AlertDialog.Builder builder = null;
        // Inflated with no parent because the AlertDialog builder attaches the view.
        dialogView = mActivity.getLayoutInflater().inflate(R.layout.explanation_info_view, null, false);
        // On Lollipop and later a light device-default dialog theme is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        } else {
            builder = new AlertDialog.Builder(mActivity);
        }

        isClosed = false;
        initViews(dialogView);

        // The request starts before the dialog is shown. The task is kept only so the Back key can
        // cancel it. It is null when there is no track data or no network.
        final CDJournalRequestManager.RequestCDJournalAsyncTask requestCDJournalAsyncTask = doRequestAlbumInfo();

        builder.setView(dialogView);
        Dialog dialog = builder.create();

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Acts only on the release of the Back key, then returns false so the dialog's
                // default Back handling still dismisses it after logging and cancelling.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    sendLog();
                    isClosed = true;
                    if (requestCDJournalAsyncTask != null) {
                        requestCDJournalAsyncTask.cancel(true);
                    }
                }
                return false;
            }
        });

        // Without an activity from initData, the dialog is still built, but the fragment turns
        // showsDialog off, dismisses itself and returns null, so nothing is displayed.
        if (invalidActivity) {
            isClosed = true;
            setShowsDialog(false);
            dismiss();
            return null;
        } else {
            return dialog;
        }
    }

    /**
     * Clear all background of Dialog parent view.
     */
    private void clearBackgrounds(View view) {
        // Walks from the given view up through every View ancestor, replacing each background with
        // a fully transparent color; it stops at the first parent that is not a View, such as the
        // view root.
        View v = view;
        while (v != null) {
            v.setBackgroundDrawable(new ColorDrawable(0));
            ViewParent parent = v.getParent();
            if (parent instanceof View) {
                v = (View) parent;
            } else {
                v = null;
            }
        }
    }

    /**
     * Initialize Explanation Dialog views.
     */
    private void initViews(View view) {

        // All views are looked up once here; doRequestAlbumInfo and the reply handlers use these
        // fields, so initViews must run before the first request.
        tvNotify = (TextView) view.findViewById(R.id.tv_exp_notify);
        mLoadProgress = (ProgressBar) view.findViewById(R.id.progressLoading);
        expContentView = (LinearLayout) view.findViewById(R.id.expContent);

        listTrackImage = (ArtworkView) view.findViewById(R.id.list_track_image);
        tvAlbumName = (TextView) view.findViewById(R.id.tvAlbumName);
        tvSongName = (TextView) view.findViewById(R.id.tvSongName);
        tvReleaseDate = (TextView) view.findViewById(R.id.tvReleaseDate);
        tvDiscNoTrackNo = (TextView) view.findViewById(R.id.tvDiscNoTrackNo);
        tvLyrics = (TextView) view.findViewById(R.id.tvLyrics);
        tvComposer = (TextView) view.findViewById(R.id.tvComposer);
        tvComment = (TextViewPinchable) view.findViewById(R.id.tvComment);
        // Both start hidden; doRequestAlbumInfo shows the progress bar and the reply handlers show
        // messages.
        mLoadProgress.setVisibility(View.GONE);
        tvNotify.setVisibility(View.GONE);

        mExplanationFooterView = (ExplanationFooterView) view.findViewById(R.id.exp_footer);
        // Reload clears isClosed so the new reply is not dropped. It sets isReload so that a pick
        // cancelled afterwards shows the earlier content again instead of closing the dialog.
        mExplanationFooterView.setReloadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClosed = false;
                doRequestAlbumInfo();
                isReload = true;
            }
        });

        view.findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
        // isClosed is set before dismissing, so a reply that arrives later is ignored by
        // onSuccess.
        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClosed = true;
                getDialog().dismiss();
                sendLog();
            }
        });
        // Each heart tap writes the like count to the local store at once. The log fields are
        // refreshed at most once per second through mHandler.
        mExplanationFooterView.setOnHeartStateChangeListener(new OnHeartStateChangeListener() {
            // needSendLog stays true while a delayed runnable is pending; iineList gathers the
            // taps made in that window.
            private boolean needSendLog = false;
            private List<Iine> iineList = new ArrayList<>();
            @Override
            public void onHeartStateChanged(HeartButtonState state) {
                ContentValues contentValues =  new ContentValues();
                // For an existing record every column is copied from currentIine, with the push
                // count raised by one and a new time value; the update is keyed by kind and kcd.
                if (currentIine != null) {
                    // Update Iine
                    contentValues.put(Iine.COL.get(0), currentIine.kind);
                    contentValues.put(Iine.COL.get(1), currentIine.trackTitle);
                    contentValues.put(Iine.COL.get(2), currentIine.trackAlbum);
                    contentValues.put(Iine.COL.get(3), currentIine.trackAlbumArtist);
                    contentValues.put(Iine.COL.get(4), currentIine.trackArtist);
                    contentValues.put(Iine.COL.get(5), currentIine.trackNo);
                    contentValues.put(Iine.COL.get(6), currentIine.trackDiscNo);
                    // Example: a stored count of 2 is written as 3; because currentIine is rebuilt
                    // from these values below, the next tap writes 4.
                    contentValues.put(Iine.COL.get(7), currentIine.pushCount + 1);
                    contentValues.put(Iine.COL.get(8), (int) new Date().getTime() * 1000);
                    contentValues.put(Iine.COL.get(9), currentIine.sendFlg);
                    contentValues.put(Iine.COL.get(10), currentIine.kcd);
                    contentValues.put(Iine.COL.get(11), currentIine.namecd);
                    IineHelper.update(mActivity.getApplicationContext(), contentValues, currentIine.kind, currentIine.kcd, null, null);
                } else {
                    // Insert new Iine
                    if (targetResult != null) {
                        // A new record gets kind 1, the album title, kcd, a count of 1 and send
                        // flag 0; title, artist, track and disc columns are left unset. When
                        // targetResult is null, the insert receives empty values.
                        contentValues.put(Iine.COL.get(0), 1);
                        contentValues.put(Iine.COL.get(2), targetResult.titlenm);
                        contentValues.put(Iine.COL.get(10), targetResult.kcd);
                        contentValues.put(Iine.COL.get(7), 1);
                        contentValues.put(Iine.COL.get(8), (int) new Date().getTime() * 1000);
                        contentValues.put(Iine.COL.get(9), 0);
                    }
                    IineHelper.insert(mActivity.getApplicationContext(), contentValues);
                }
                // Rebuilt from the values just written, so the next tap and sendLog see the new
                // count without reading the store again.
                currentIine = new Iine(contentValues);

                // Collect Iine changes and build the log data 1000ms after the first click.
                synchronized (iineList) {
                    iineList.add(currentIine);
                }
                // Only the first tap in a window posts the runnable; later taps within 1000 ms
                // only add to iineList. Example: taps at 0, 300 and 800 ms give one run at 1000 ms
                // that reads the state left by the third tap.
                if (!needSendLog) {
                    needSendLog = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads currentIine as it is when the runnable runs, not as it was
                            // when the runnable was posted.
                            synchronized (currentIine) {
                                HashMap<String, String> pair = new HashMap<>();
                                String code = "";
                                String album = "";
                                String artist = "";
                                String title = "";
                                int disk = 0, track = 0, cnt = 0;
                                if (currentIine != null) {
                                    // Only non-null values overwrite logKcd and logAlbumName, so
                                    // sendLog keeps the earlier values otherwise.
                                    if (currentIine.kcd != null) {
                                        logKcd = currentIine.kcd;
                                        code = currentIine.kcd;
                                    }
                                    if (currentIine.trackAlbum != null) {
                                        logAlbumName = currentIine.trackAlbum;
                                        album = currentIine.trackAlbum;
                                    }
                                    if (currentIine.trackTitle != null) {
                                        title = currentIine.trackTitle;
                                    }
                                    // Null disc number, track number or count are taken as 0.
                                    disk = currentIine.trackDiscNo != null ? currentIine.trackDiscNo : 0;
                                    track = currentIine.trackNo != null ? currentIine.trackNo : 0;
                                    cnt = currentIine.pushCount != null ? currentIine.pushCount : 0;
                                }
                                artist = logArtistName != null ? logArtistName : artist;
                                pair.put("flg", "album");
                                pair.put("code", code);
                                pair.put("album", album);
                                pair.put("artist", artist);
                                pair.put("title", title);
                                pair.put("info", statusCode);

                                HashMap<String, Double> pairInt = new HashMap<>();
                                pairInt.put("disk", (double) disk);
                                pairInt.put("track", (double) track);
                                pairInt.put("cnt", (double) cnt);

                                // The gathered taps are cleared; needSendLog is reset just after,
                                // so the next tap posts a new runnable.
                                iineList.clear();
                            }
                            needSendLog = false;
                        }
                    },1000);
                }
            }
        });
    }

    /**
     * Display confirmation dialog to show Questionnaire (Ranking Display function)
     */
    public void doShowRankingDisplayFunction() {
        // clear existing confirmation dialog.
        clearConfirmationInstance();

        // Built with the ranking message, a cancel label and a questionnaire label;
        // mConfirmRankingDisplayFunction handles the buttons.
        mExplanationConfirmDialog = ExplanationDialog.newInstance(0,
                R.string.exp_msg_ranking_display_function,
                R.string.exp_cancel, R.string.exp_btn_questionnaire_display);
        mExplanationConfirmDialog.setDialogListener(mConfirmRankingDisplayFunction);
        mExplanationConfirmDialog.setCancelable(true);

        // Shown through the activity's fragment manager, not as a child of this dialog.
        FragmentManager fm = mActivity.getFragmentManager();
        mExplanationConfirmDialog.show(fm, "doShowRankingDisplayFunction");
    }

    /**
     * Clear Dialog
     */
    private void clearConfirmationInstance() {
        // Only a showing dialog is dismissed and cleared; an instance that is not showing stays
        // referenced until the caller replaces it.
        if (mExplanationConfirmDialog != null
                && mExplanationConfirmDialog.getDialog() != null
                && mExplanationConfirmDialog.getDialog().isShowing()) {
            mExplanationConfirmDialog.dismiss();
            mExplanationConfirmDialog = null;
        }
    }

    /**
     * Request album information
     */
    public CDJournalRequestManager.RequestCDJournalAsyncTask doRequestAlbumInfo() {
        // Returns before touching any view, so a missing track leaves the dialog in its initial
        // state.
        if (mTrackdata == null) {
            return null;
        }
        // The artist is cleared first, so an older name is not logged if this request fails.
        logArtistName = "";
        tvNotify.setVisibility(View.GONE);
        expContentView.setVisibility(View.GONE);
        mLoadProgress.setVisibility(View.VISIBLE);

        // isNetworkConnected shows the offline message and hides the progress bar itself, so
        // returning null is all that is left to do.
        if (!isNetworkConnected()) {
            return null;
        }

        // The like button stays disabled while loading and is enabled again in updateUICdInfo once
        // an album is shown.
        mExplanationFooterView.disableLikeButton();
        return mCdJournalRequestManager.reqCDJournalGetAlbumInfo(mTrackdata, new CDJournalRequestManager.IRequestListener() {
            @Override
            public void onRequest() {
                // Album code, name and artist are emptied when the request starts, so the log only
                // ever describes the current reply.
                logArtistName = "";
                logKcd = "";
                logAlbumName = "";
            }

            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    // A reply that arrives after the dialog was closed is dropped without touching
                    // the views.
                    if (isClosed) {
                        return;
                    }
                    handleAlbumResponseData(String.valueOf(data));
                } else {
                    showNotifyFailMessage(R.string.msg_failed_to_get_data_jornal);
                }
                mLoadProgress.setVisibility(View.GONE);
            }

            @Override
            public void onFail(String message) {
                Log.d("REQ", message);
                // The status code is stored for the info field that sendLog reports.
                statusCode = mCdJournalRequestManager.getStatusCode();
                showNotifyFailMessage(R.string.msg_failed_to_get_data_jornal);
                mLoadProgress.setVisibility(View.GONE);
            }

            @Override
            public void onNoContent() {
                statusCode = mCdJournalRequestManager.getStatusCode();
                showNotifyFailMessage(R.string.msg_album_info_not_found);
                mLoadProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Show notification when album response data is failed.
     */
    private void showNotifyFailMessage(int id) {
        // Any failure disables liking, since there is no album to attach a like to.
        mExplanationFooterView.disableLikeButton();
        tvNotify.setText(id);
        tvNotify.setVisibility(View.VISIBLE);
    }

    /**
     * Handle message response
     */
    private void handleAlbumResponseData(String response) {
        // The status code is read for every reply handled here, including successful ones.
        statusCode = mCdJournalRequestManager.getStatusCode();
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject data = new JSONObject(response);
                mCdInfoObject = new CdInfoObject(data);
                // Only the results of the first data entry are used. No entries or no results give
                // the not-found message, one result is shown directly, and more open the picker.
                // Example: with three results the picker lists them, and picking position 2 shows
                // mAlbumResults.get(2).
                if (mCdInfoObject.data == null || mCdInfoObject.data.isEmpty()) {
                    showNotifyFailMessage(R.string.msg_album_info_not_found);
                } else {
                    if (mCdInfoObject.data.get(0).results == null || mCdInfoObject.data.get(0).results.isEmpty()) {
                        showNotifyFailMessage(R.string.msg_album_info_not_found);
                    } else {
                        // update UI for single selection album
                        if (mCdInfoObject.data.get(0).results.size() == 1) {
                            updateUICdInfo(mCdInfoObject.data.get(0).results.get(0));
                        } else {
                            // show list album for multiple selection
                            mAlbumResults = mCdInfoObject.data.get(0).results;
                            // No picker is opened once the dialog has been closed.
                            if (!isClosed()) {
                                doShowMultipleSelectionDialog(mAlbumResults);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON is reported as a fetch failure.
                showNotifyFailMessage(R.string.msg_failed_to_get_data_jornal);
                e.printStackTrace();
            }
        } else {
            showNotifyFailMessage(R.string.msg_failed_to_get_data_jornal);
        }
        // The progress bar is hidden on every path through this method.
        mLoadProgress.setVisibility(View.GONE);
    }

    /**
     * Display Dialog for multiple selection
     */
    public void doShowMultipleSelectionDialog (List<CdInfoObject.Result> data) {
        // Cancel existing
        if (mExplanationSelectAlbumDialog != null
                && mExplanationSelectAlbumDialog.getDialog() != null
                && mExplanationSelectAlbumDialog.getDialog().isShowing()) {
            // Any picker still showing is dismissed, so only one is on screen.
            mExplanationSelectAlbumDialog.dismiss();
            mExplanationSelectAlbumDialog = null;
        }

        mExplanationSelectAlbumDialog =  ExplanationSelectAlbumDialog.newInstance(R.string.exp_title_multiple_albums_selection,
                1);
        mExplanationSelectAlbumDialog.updateDataAlbum(data);
        mExplanationSelectAlbumDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A call with a null parent or view is handled as the picker closing without a
                // choice. On the first load it closes this dialog and logs; after a reload it
                // shows the earlier content again.
                if (parent == null || view == null) {
                    if (!isReload) {
                        if (getDialog() != null)
                            getDialog().dismiss();
                        sendLog();
                    } else {
                        expContentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    //update UI for screen album selected
                    updateUICdInfo(mAlbumResults.get(position));
                }
                // Cleared after any outcome, so only the first pick after a reload gets the reload
                // handling.
                isReload = false;
            }
        });
        // The Back key and taps outside do not cancel the picker.
        mExplanationSelectAlbumDialog.setCancelable(false);
        // DialogFragment.show commits a fragment transaction, which throws IllegalStateException
        // after the activity has saved its state, so the picker is shown only while the activity
        // is not finishing and this fragment is resumed.
        if (!mActivity.isFinishing() && isResumed()) {
            FragmentManager fm = mActivity.getFragmentManager();
            mExplanationSelectAlbumDialog.show(fm,
                    "doShowAlbumSelectionDialog");
        }
    }

    /**
     * Update UI CDInfor data
     */
    private void updateUICdInfo(CdInfoObject.Result data) {
        // targetResult is set even when data is null, and the heart listener uses it to build new
        // like records.
        targetResult = data;
        // data is not null
        if (data != null) {
            // update log action info
            if (targetResult != null) {
                // The chosen album's code and title become the values that sendLog reports.
                logKcd = targetResult.kcd;
                logAlbumName = targetResult.titlenm;
                mExplanationFooterView.enableLikeButton();
                tvAlbumName.setText(mActivity.getString(R.string.label_album_title)
                        + data.titlenm);

                tvSongName.setText(mActivity.getString(R.string.exp_album_discno_kumi) + data.kumisu);
                // An ltdflg of 1 selects the limited-edition text; any other value selects the
                // normal edition.
                int editionId = (data.ltdflg == 1) ? R.string.exp_limited_edition
                        : R.string.exp_normal_edition;
                String edition = mActivity.getString(R.string.exp_album_edition)
                        + mActivity.getString(editionId);
                String releaseDate = mActivity.getString(R.string.exp_song_realedate) +
                        CommonUtils.formatReleaseDate(mActivity, data.released);

                tvDiscNoTrackNo.setText(releaseDate);
                tvReleaseDate.setText(edition);

                // save release date to db
                CDJournalDB cdJournalDB = new CDJournalDB(mActivity);
                cdJournalDB.inputReleaseDateData(null, mTrackdata.Album, mTrackdata.Artist,
                        data.titlenmk, data.released, "", "", data.kcd, false);

                AlbumItem albumItem = new AlbumItem();
                albumItem.mKcd = data.kcd;
                albumItem.mAlbumName = mTrackdata.Album;
                albumItem.mArtistName = mTrackdata.Artist;
                albumItem.isInputDB = true;

                // update song kana data from server
                CDJournalRequestManager mCDJournalRequestManager = new CDJournalRequestManager();
                mCDJournalRequestManager.updateSongKanaFromServer(mActivity, cdJournalDB, albumItem, null);
            }

            // Set album image
            if (mTrackdata != null) {
                JacketUtil util = new JacketUtil(mActivity);
                util.getArtwork(listTrackImage, mTrackdata.DBAlbumId, mTrackdata.DBAlbumId, mTrackdata.AlbumId, mTrackdata.Artwork);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.nojacket);
                listTrackImage.setImageBitmap(bitmap);
            }

            // Hide Lyric and Composer.
            if (tvLyrics != null)
                tvLyrics.setVisibility(View.GONE);
            if (tvComposer != null)
                tvComposer.setVisibility(View.GONE);

            // Defaults are the unknown-artist string and an empty profile. The first listed artist
            // replaces both when present, and only then does logArtistName change.
            String actName = mActivity.getString(R.string.unknown_artist);
            String actProfile = "";
            if (targetResult.artists != null && !targetResult.artists.isEmpty()) {
                actName = targetResult.artists.get(0).namenm;
                actProfile = targetResult.artists.get(0).profile;
                logArtistName = actName;
            }

            // Build the review, artist profile and song list text.
            String content = TextUtils.isEmpty(targetResult.shinpucomment) ?
                    mActivity.getString(R.string.msg_song_comment_info_empty) : targetResult.shinpucomment;
            String reviewTag = mActivity.getString(R.string.exp_review);
            String comment = reviewTag + content + "\n\n";
            if (!actName.isEmpty()) {
                comment += mActivity.getString(R.string.exp_cmt_art_profile) + actName + "\n";
            }
            if (!actProfile.isEmpty()) {
                comment += actProfile + "\n\n";
            } else {
                comment += "\n";
            }

            comment += mActivity.getString(R.string.exp_cmt_songlist) + "\n";
            if (targetResult.songs != null && !targetResult.songs.isEmpty()) {
                // add song list
                String songNm, artList;
                for (CdInfoObject.Song song : targetResult.songs) {
                    artList = "";
                    songNm = mActivity.getString(R.string.unknown_title);
                    if (song.songnm != null && !song.songnm.isEmpty()) {
                        songNm = song.songnm;
                    }
                    if (song.artists != null && !song.artists.isEmpty()) {
                        for (CdInfoObject.Artist artist: song.artists) {
                            String actName2 = mActivity.getString(R.string.unknown_artist);
                            String namenm = "";
                            if (!TextUtils.isEmpty(artist.actnm)) {
                                actName2 = artist.actnm;
                            }
                            namenm = TextUtils.isEmpty(artist.namenm) ? "" : artist.namenm;
                            artList += actName2 + "：" + namenm + "\n";
                        }
                    }
                    comment += mActivity.getString(R.string.exp_album_discno) + song.discno + "\n";
                    comment += mActivity.getString(R.string.exp_album_trackno) + song.trackno + "\n";
                    comment += mActivity.getString(R.string.exp_song_songname) + songNm + "\n";
                    comment += artList + "\n";
                }
            }
            // URLs in the text are turned into links before display.
            tvComment.setText(URLDetectorUtil.makeURLLinks(comment));
            expContentView.setVisibility(View.VISIBLE);
            tvComment.setVisibility(View.VISIBLE);

            // get current Iine data if need
            HeartButtonState heartButtonState = HeartButtonState.Normal;
            String kcd = data.kcd;
            if (data.kcd != null) {
                currentIine = IineHelper.getIine(mActivity.getApplicationContext(), IineHelper.ALBUM, data.kcd, null, null);
                if (currentIine != null && kcd.equals(data.kcd)) {
                    switch (currentIine.pushCount) {
                        case 0:
                            break;
                        case 1:
                            heartButtonState = HeartButtonState.Like1;
                            break;
                        case 2:
                            heartButtonState = HeartButtonState.Like2;
                            break;
                        case 3:
                            heartButtonState = HeartButtonState.Like3;
                            break;
                        default:
                            if (currentIine.pushCount > 3) {
                                heartButtonState = HeartButtonState.Like3;
                            }
                            break;
                    }
                }
            }

            // Set on every shown album, so the heart from a previously shown album does not carry
            // over.
            mExplanationFooterView.setRoleState(heartButtonState);
        }
    }

    /**
     * Check if network is connected. Show notification message when network is disconnected.
     */
    private boolean isNetworkConnected() {
        // Offline shows the no-internet message, hides the progress bar and disables liking;
        // online re-enables the like button.
        if (!CommonUtils.isConnectNetWork(mActivity)) {
            tvNotify.setText(R.string.msg_no_internet);
            tvNotify.setVisibility(View.VISIBLE);
            mLoadProgress.setVisibility(View.GONE);
            mExplanationFooterView.disableLikeButton();
            return false;
        }
        mExplanationFooterView.enableLikeButton();
        return true;
    }

    /**
     * Sends one action record to the application analytics. Null fields become empty strings, and
     * album_req and artist_req are added only when the requested names exist. Disk and track are
     * always 0, and cnt is the current push count or 0; for example, a count of 3 is sent as 3.0.
     */
    public void sendLog() {
        HashMap<String, String> pair = new HashMap<>();
        String artist =  logArtistName == null? "" : logArtistName;
        String info = statusCode == null? "" : statusCode;
        int cnt = currentIine != null ? currentIine.pushCount : 0;
        String code = logKcd == null ? "" : logKcd;
        String album = logAlbumName == null ? "" : logAlbumName;
        pair.put("flg", "album");
        pair.put("code", code);
        pair.put("album", album);
        pair.put("artist", artist);
        pair.put("title", "");
        pair.put("info", info);
        if (mTrackdata != null && mTrackdata.Album != null) {
            pair.put("album_req", mTrackdata.Album);
        }
        if (mTrackdata != null && mTrackdata.Artist != null) {
            pair.put("artist_req", mTrackdata.Artist);
        }
        HashMap<String, Double> pairInt = new HashMap<>();
        pairInt.put("disk", (double) 0);
        pairInt.put("track", (double) 0);
        pairInt.put("cnt", (double) cnt);
        ((MyApplication) mActivity.getApplication()).analyticsManager.recordLog("action", pair, pairInt);
    }
}
