package com.evrenia.playlist;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.playlist.artisttabs.FragmentTabsControler;
import com.evrenia.playlist.searchcard.editor.SearchCardEditorFragment;
import com.evrenia.samba.SmbManager;
import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.searchcard.SearchingCard;
import com.evrenia.searchcard.SearchingCardAdapter;
import com.evrenia.utility.CommonUtils;
import com.evrenia.utility.DialogUtil;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.wellavio.cdreco.R;

public class PlayListActivity extends BaseFragmentActivity implements View.OnClickListener,
        PlayListFragment.PlayListFragmentListener, MenuItem.OnMenuItemClickListener,
        BaseFragmentActivity.PermissionResultListener {

    private PlayListActivity mActivity = null;
    private ProgressDialog mProgressDialog;
    private boolean mIsModifyAlbum = false;
    private boolean mRankingCacheClear = false;
    private MenuItem mEditItem = null;
    private FragmentTabsControler mFragmentTabsControler;
    /**
     * Static, so the worker thread and callbacks post through the same handler.
     */
    private static Handler mHandler;
    private int saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.artist.ordinal();
    public boolean isCompilation = false;
    public TrackData compilationTrackData = null;
    private ArrayList<TrackData> backupTracks;
    private boolean isReturnScreen = false;

    private boolean isEditingSearchCard = false;
    /**
     * Time the upload cancel button was pressed, or 0 while no cancel is pending.
     */
    private long startCancelDialogTime = 0;
    private boolean updownCancel = false;

    /**
     * Shows the list of search cards. Tapping a card adds listTracks to it. Tapping the footer row
     * opens the dialog for creating a new card.
     */
    public void onItemAddSearchCard(PlayListFragment.fragment_type openFragment, final ArrayList<TrackData> listTracks) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.searching_card_dialog_title);
        TextView title = (TextView) dialog.findViewById(android.R.id.title);
        title.setSingleLine(false);
        DialogUtil.setWidthDialog(this, dialog, R.layout.searching_card_dialog, 0.9f);

        final ListView lvListSearchCard = (ListView) dialog.findViewById(R.id.lvListSearchCard);
        final List<SearchingCard> ls = new SearchCardDBManager(mActivity).getAllSearchCard();
        final SearchingCardAdapter adapter = new SearchingCardAdapter(ls, this);
        View addNew = getLayoutInflater().inflate(R.layout.seaching_card_add_new, null);
        // The footer is added before setAdapter(), which older platform versions require.
        lvListSearchCard.addFooterView(addNew);
        lvListSearchCard.setAdapter(adapter);
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        lvListSearchCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The footer row ("add new") sits right after the last card
                if (ls.size() == position) {
                    PlayListActivity.this.showDialogAddSearchCard(new IAddSearchCardListener() {
                        @Override
                        public void onAddClick(String searchCardName) {
                            // Names longer than 100 characters are rejected with an alert and
                            // nothing is stored.
                            if (searchCardName.length() > 100) {
                                String message = String.format(PlayListActivity.this.getResources().getString(R.string.maximum_searchcard_name_message), 100);
                                DialogUtil.showAlertDialog(mActivity, message);
                            } else {
                                final SearchingCard searchingCard = new SearchingCard(searchCardName);
                                final SearchCardDBManager searchCardDBManager = new SearchCardDBManager(mActivity);
                                // No more than 100 cards may exist in total. The count is read
                                // before each insert.
                                if (searchCardDBManager.getCountFromTable("searching_card") < 100) {
                                    long newId = searchCardDBManager.addSearchingCard(searchingCard);
                                    searchingCard.setId((int) newId);
                                    // New cards go to the top. The footer check compares against
                                    // ls.size(), so it keeps working after the list grows.
                                    ls.add(0, searchingCard);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    String message = String.format(PlayListActivity.this.getResources().getString(R.string.maximum_searchcard_message), 100);
                                    DialogUtil.showAlertDialog(mActivity, message);
                                }
                            }
                        }
                    });
                } else {
                    final SearchingCard collectSearchingCard = (SearchingCard) adapter.getItem(position);
                    final SearchCardDBManager searchCardDBManager = new SearchCardDBManager(mActivity);
                    final int countForOneCard = searchCardDBManager.getCountbyId("song_card", collectSearchingCard.getId());
                    final int orderBeforeAdd = (int) (searchCardDBManager.getMaxOrder(collectSearchingCard.getId()));
                    // Highest order value the new songs may take so the card stays at 1000 songs
                    // or fewer. For example, with 990 songs and a max order of 1200, the threshold
                    // is 1210, which leaves room for 10 more.
                    int orderThreshHold = 1000 - countForOneCard + orderBeforeAdd;

                    // Card type stored with the songs: 1 for album, 2 for artist, 0 for any other
                    // tab.
                    int cardType = 0;
                    if (openFragment == PlayListFragment.fragment_type.album) {
                        cardType = 1;
                    } else if (openFragment == PlayListFragment.fragment_type.artist) {
                        cardType = 2;
                    }

                    boolean exceedMax = searchCardDBManager.addListTrackDataToSearchCard(listTracks, orderBeforeAdd, cardType, collectSearchingCard.getId(), orderThreshHold);
                    // The alert only reports the 1000-song limit. The dialog is dismissed either
                    // way.
                    if (exceedMax) {
                        String message = String.format(PlayListActivity.this.getResources().getString(R.string.maximum_songcard_message), 1000);
                        DialogUtil.showAlertDialog(mActivity, message);
                    }
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    public MenuItem getEditItem() {
        return mEditItem;
    }

    @Override
    public boolean onMenuItemClick(android.view.MenuItem item) {
        int itemId = item.getItemId();
        // Toggling Edit switches between the search-card editor and the search-card list. The menu
        // title shows the action that will come next.
        if (itemId == R.id.action_edit) {
            item.setChecked(!item.isChecked());
            mEditItem.setTitle(item.isChecked() ? getResources().getString(R.string.menu_edit_done) : getResources().getString(R.string.menu_edit));
            if (item.isChecked()) {
                isEditingSearchCard = true;
                mFragmentTabsControler.switchFragment(SearchCardEditorFragment.class);
            } else {
                isEditingSearchCard = false;
                setFragment(true, false, PlayListFragment.fragment_type.searchCard, null);
            }
        } else if (itemId == R.id.action_ranking_reload) {
            // A ranking reload clears the ranking cache flag, the compilation state and the
            // restore keys. It also records ranking as the saved tab before showing it.
            mRankingCacheClear = true;

            setCompilation(false);
            deleteRestorePrefKeys();

            isReturnScreen = false;
            saveFragmentTypeOrdinal1 = PlayListFragment.fragment_type.ranking.ordinal();

            setFragment(true, false, PlayListFragment.fragment_type.ranking, null);
        } else {
            return false;
        }
        // Returns false for every item, handled or not.
        return false;
    }

    @Override
    public void onPermissionResult(int requesetCode) {
        switch (requesetCode) {
            // Only request code 0 is acted on here. It continues the first-launch setup.
            case 0:
                firstLaunchApp();
                break;
            default:
                break;
        }
    }

    private interface IAddSearchCardListener {
        void onAddClick(String searchCardName);
    }

    /**
     * Asks for a card name. The input is capped at 100 characters, and the hint is the current
     * date in the app's name format.
     */
    private void showDialogAddSearchCard(final IAddSearchCardListener listener) {
        final Dialog addNewDialog = new Dialog(this);
        addNewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DialogUtil.setWidthDialog(this, addNewDialog, R.layout.add_new_search_card_dialog, 0.9f);
        final EditText edit = (EditText) addNewDialog.findViewById(R.id.editAddNewCard);
        TextView tvTitle = (TextView) addNewDialog.findViewById(R.id.tvDialogTitle);
        tvTitle.setText(R.string.searching_card_add_new_dialog_title);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        Date date = new Date();
        final String strDate = new SimpleDateFormat(getString(R.string.text_add_favolite_new_name_format)).format(date);
        edit.setHint(strDate);
        edit.setSelection(edit.getText().toString().length());
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // Unlike OK, the Go action does not trim the text and has no date fallback.
                    // With an empty field it does nothing, but still consumes the event, so the
                    // dialog stays open.
                    if ((edit.getText() != null) && (!edit.getText().toString().isEmpty())) {
                        listener.onAddClick(edit.getText().toString());
                        addNewDialog.dismiss();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        addNewDialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPlaylistName = edit.getText().toString().trim();
                // An empty or blank name falls back to the date shown as the hint.
                newPlaylistName = (newPlaylistName.isEmpty()) ? strDate : newPlaylistName;
                listener.onAddClick(newPlaylistName);
                addNewDialog.dismiss();
            }
        });

        addNewDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewDialog.dismiss();
            }
        });
        addNewDialog.show();

        // The keyboard is requested 100 ms after show(), so the field is attached to the visible
        // dialog window.
        edit.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showKeyboard(edit, PlayListActivity.this);
            }
        }, 100);
    }

    /**
     * Marks the album as modified before any dialog appears, so it is set even if the user
     * cancels.
     */
    public void onItemUploadClick(PlayListFragment.fragment_type openFragment, final ArrayList<TrackData> tracks) {
        mIsModifyAlbum = true;
        // Artist and album tabs hand the list to UpDownloadActivity. Every other tab uploads here
        // after one or two confirmation dialogs.
        if ((openFragment != PlayListFragment.fragment_type.artist) && (openFragment != PlayListFragment.fragment_type.album)) {
            AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
            adb.setTitle(R.string.upload_confirm_title);
            adb.setMessage(getString(R.string.upload_confirm, tracks.size()));
            adb.setCancelable(true);
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    boolean uploadADA = new MyPreferences(mActivity).GetiOSCompatibility();
                    boolean listContainFLAC = false;
                    for (int i = 0; i < tracks.size(); i++) {
                        TrackData data = tracks.get(i);
                        // A track needs the extra confirmation if sources index 1 is set. It also
                        // needs it if GetiOSCompatibility is on and the local file has a "flac"
                        // suffix. The loop does not stop early, so one match is enough.
                        if (data.sources.get(1) || (uploadADA && (data.localFilePath != null) && CdrecoUtil.getSuffix(data.localFilePath).equals("flac"))) {
                            listContainFLAC = true;
                        }
                    }

                    if (listContainFLAC) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
                        adb.setTitle(R.string.dialog_confirm);
                        adb.setMessage(getString(R.string.box_duplicate_nas));
                        adb.setCancelable(true);
                        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startUpload(tracks);
                            }
                        });
                        adb.setNegativeButton(android.R.string.cancel, null);
                        adb.show();
                    } else {
                        startUpload(tracks);
                    }
                }
            });
            adb.setNegativeButton(android.R.string.cancel, null);
            adb.show();
        } else {
            // The track list goes through a serialized file in the cache directory instead of the
            // Intent itself. Each TrackData must be Serializable.
            String filepath = getCacheDir().getAbsolutePath() + "/updownlist.tmp";

            try {
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filepath));
                oos.writeObject(tracks);
                oos.close();
            } catch (Exception e) {
                // If writing the file fails, nothing is started and no message is shown.
                return;
            }

            Intent iIntent = new Intent(mActivity, UpDownloadActivity.class);
            iIntent.putExtra("download", false);
            iIntent.putExtra("trackListFile", filepath);
            startActivity(iIntent);
        }
    }

    private void startUpload(final ArrayList<TrackData> tracks) {
        // Below JELLY_BEAN, WRITE_EXTERNAL_STORAGE is checked, since READ_EXTERNAL_STORAGE only
        // applies from that level.
        String permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2. A copy of the tracks is kept so the upload can be started again once
            // the permission result arrives.
            ActivityCompat.requestPermissions(this, new String[]{permission}, 2);
            backupTracks = new ArrayList<>();
            backupTracks.addAll(tracks);
        } else {

            // Reset the cancel state so a previous upload's cancel does not carry over.
            startCancelDialogTime = 0;
            updownCancel = false;
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setTitle(getString(R.string.upload_title));
            mProgressDialog.setMessage(mActivity.getString(R.string.upload_ready));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMax(100);
            mProgressDialog.incrementProgressBy(30);
            mProgressDialog.incrementSecondaryProgressBy(70);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // ダイアログを表示
                    startCancelDialogTime = System.currentTimeMillis();
                    // While this is set, progress callbacks resend the cancel request instead of
                    // updating the message. A result with zero uploaded files is then reported as
                    // cancelled rather than as a total failure.
                    updownCancel = true;
                    // Replaces the field so that the later cancel() calls in the callbacks close
                    // this cancel-request dialog. The button has already dismissed the upload
                    // dialog.
                    mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setMessage(mActivity.getString(R.string.request_cancel));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // アップロードの中断をリクエストします
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmbManager.cancelUploadMusicFiles();
                        }
                    });
                }
            });
            mProgressDialog.show();
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The transfer runs off the UI thread. Every callback posts to mHandler before
            // touching dialogs or fragments.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SmbManager.RequestProcessStatus requestStatus = SmbManager.uploadMusicFiles(
                            mActivity, tracks, null, new SmbManager.UploadMusicFilesCallback() {
                                @Override
                                public void UploadFinish(final SmbManager.LockFileState result, final ArrayList<String> resultMusic) {
                                    mHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    onResume();
                                                    if (isCompilation) {
                                                        setFragment(true, true, PlayListFragment.fragment_type.artistCompilationTrack, compilationTrackData);
                                                    }
                                                    managerCancelCheck();
                                                    mProgressDialog.cancel();
                                                    AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
                                                    // Lockd means another device holds the lock, so the
                                                    // upload is reported as failed whatever resultMusic
                                                    // holds.
                                                    if (result == SmbManager.LockFileState.Lockd) {
                                                        adb.setTitle(getString(R.string.upload_failed_title));
                                                        adb.setMessage(getString(R.string.upload_other_device_lock));
                                                    } else {
                                                        adb.setTitle(getString(R.string.upload_complete_title));

                                                        // Examples: 10 sent and 10 done gives
                                                        // transport_complete(10). 10 sent and 7 done gives
                                                        // transport_failed(10, 3). 10 sent and 0 done gives
                                                        // transport_cancel if the user cancelled, otherwise
                                                        // transport_failed_all(10).
                                                        if (resultMusic.size() != tracks.size()) {
                                                            if (resultMusic.size() == 0) {
                                                                if (updownCancel) {
                                                                    adb.setMessage(String.format(getString(R.string.transport_cancel), tracks.size(), resultMusic.size()));
                                                                } else {
                                                                    adb.setMessage(String.format(getString(R.string.transport_failed_all), tracks.size()));
                                                                }
                                                            } else {
                                                                adb.setMessage(String.format(getString(R.string.transport_failed), tracks.size(), (tracks.size() - resultMusic.size())));
                                                            }
                                                        } else {
                                                            adb.setMessage(String.format(getString(R.string.transport_complete), tracks.size()));
                                                        }
                                                    }
                                                    adb.setPositiveButton(R.string.dialog_ok, null);
                                                    adb.show();
                                                }
                                            });
                                }

                                @Override
                                public void UploadStatus(final int item, final int progress) {
                                    mHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!updownCancel) {
                                                        managerCancelCheck();
                                                        mProgressDialog.setMessage(String.format(getString(R.string.upload_message), item, tracks.size(), progress));
                                                    } else {
                                                        // アップロードの中断をリクエストします
                                                        SmbManager.cancelUploadMusicFiles();
                                                    }
                                                }
                                            });
                                }
                            });
                    // Runs after uploadMusicFiles returns on the worker thread. Only a non-Success
                    // status is handled here, through mHandler on the UI thread. OverStorage gets
                    // its own message.
                    if (requestStatus != SmbManager.RequestProcessStatus.Success) {
                        mHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        managerCancelCheck();
                                        mProgressDialog.cancel();
                                        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
                                        adb.setTitle(getString(R.string.upload_failed_title));
                                        if (requestStatus == SmbManager.RequestProcessStatus.OverStorage) {
                                            adb.setMessage(R.string.upload_storage_error);
                                        } else {
                                            adb.setMessage(R.string.upload_failure);
                                        }
                                        adb.setPositiveButton(R.string.dialog_ok, null);
                                        adb.show();
                                    }
                                });
                    }
                }
            }).start();
        }
    }
}
