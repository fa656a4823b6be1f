package com.evrenia.playlist;
import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.NasContentsDB;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.player.IAudioPlayService;
import com.evrenia.samba.SmbManager;
import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.util.SDUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import jp.wellavio.cdreco.R;
import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;

/**
 * Shows play lists and runs downloads from the NAS and deletes of local tracks. Long work runs on
 * worker threads, which post their UI updates to mHandler.
 */
public class PlayListActivity extends BaseFragmentActivity implements View.OnClickListener, PlayListFragment.PlayListFragmentListener, MenuItem.OnMenuItemClickListener, BaseFragmentActivity.PermissionResultListener {

    private PlayListActivity mActivity = null;
    private boolean mIsModifyAlbum = false;

    private IAudioPlayService mService = null;
    // Whether a compilation track list is shown
    public boolean isCompilation = false;
    // Track data used to reopen the compilation track list
    public TrackData compilationTrackData = null;

    private static Handler mHandler;
    private ProgressDialog mProgressDialog;
    // Set when the running delete should stop
    private boolean mClickCancel;

    /**
     * Album and artist lists are handed to UpDownloadActivity. Any other list type is confirmed
     * and downloaded here. _tracks is counted and read at once for the other types, so it must not
     * be null.
     */
    public void onItemDownloadClick(PlayListFragment.fragment_type _type, ArrayList<TrackData> _tracks) {

        mIsModifyAlbum = true;

        // A final copy, so the dialog listeners below can capture the list.
        final ArrayList<TrackData> tracks = _tracks;
        if (_type == PlayListFragment.fragment_type.artist || _type == PlayListFragment.fragment_type.album) {
            // Album and artist lists are handed to UpDownloadActivity through a serialized temp file
            String jsonListName = getCacheDir().getAbsolutePath() + "/updownlist.tmp";
            try {
                // The list is written with Java serialization, so every TrackData must be
                // serializable. Otherwise writeObject throws and the method returns without
                // starting the activity.
                ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(jsonListName));
                outputStream.writeObject(_tracks);
                outputStream.close();
            } catch (Exception ex) {
                return;
            }

            Intent intent = new Intent(mActivity, UpDownloadActivity.class);
            intent.putExtra("download", true);
            intent.putExtra("trackListFile",jsonListName);

            startActivity(intent);

        } else {

            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setTitle(R.string.download_confirm_title);
            dialog.setMessage(String.format(getString(R.string.download_confirm), _tracks.size()));
            dialog.setCancelable(true);
            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            MyPreferences pref = new MyPreferences(mActivity);
                            boolean iOSMode = pref.GetiOSCompatibility();

                            // Check whether any track already exists locally
                            boolean isOverwrite = false;
                            for (int idx = 0; idx < tracks.size(); idx++) {
                                TrackData track = tracks.get(idx);
                                // A track counts as a possible overwrite when bit 0 of its sources
                                // is set and its NAS-relative path already exists locally. Once
                                // set, isOverwrite stays true for the rest of the loop.
                                if (track.sources.get(0) &&
                                        SDUtil.checkFileBeforeDownloadExist(getApplicationContext(), track.nasDirPath + "/" + track.nasFilePath)) {
                                    isOverwrite = true;
                                }
                                // In iOS compatibility mode a flac file may be stored as m4a
                                else if (iOSMode && (track.localFilePath != null && CdrecoUtil.getSuffix(track.localFilePath).equals("flac")) && SDUtil.checkFileBeforeDownloadExist(getApplicationContext(), track.nasDirPath + "/" + track.nasFilePath.replace("flac", "m4a"))) {
                                    isOverwrite = true;
                                } else {
                                    // Look up the matching track in the DB and check its file
                                    NasContentsDB db = new NasContentsDB(mActivity);
                                    // TrackNo is turned into a string by concatenating it with "",
                                    // because the lookup takes a string.
                                    TrackData hitTrack = db.getTrackDataFromDB(null, db.getAlbumArtistFromAlbumId(null, track.DBAlbumId), track.Artist, track.Album, track.Title, "" + track.TrackNo);
                                    if (hitTrack != null && hitTrack.sources.get(0) && SDUtil.checkFileBeforeDownloadExist(getApplicationContext(), hitTrack.nasDirPath + "/" + hitTrack.nasFilePath)) {
                                        isOverwrite = true;
                                    }
                                }
                            }

                            if (isOverwrite) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.dialog_confirm);
                                builder.setMessage(getString(R.string.box_duplicate_local));
                                builder.setCancelable(true);
                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                startDownload(tracks);
                                            }
                                        });
                                builder.setNegativeButton(android.R.string.cancel, null);
                                builder.show();
                            } else {
                                startDownload(tracks);
                            }
                        }
                    });
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        }

    }

    private void startDownload(ArrayList<TrackData> tracks ) {

        // Without storage permission, request it and keep the tracks for later
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 3 marks a download. deleteContents uses 1 for the same permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
            // Only one pending list is kept, so a later permission request of either kind replaces
            // it.
            backupTracks = new ArrayList<>();
            backupTracks.addAll(tracks);
            return;
        }

        // Both cancel fields must be reset for each download. A leftover updownCancel would abort
        // at once, and a leftover time would make managerCancelCheck wait.
        startCancelDialogTime = 0L;
        updownCancel = false;

        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setTitle(R.string.download_title);
        mProgressDialog.setMessage(mActivity.getString(R.string.download_ready));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMax(100);
        mProgressDialog.incrementProgressBy(30);
        mProgressDialog.incrementSecondaryProgressBy(70);
        // The dialog cannot be dismissed with back, so the cancel button is the only way to stop a
        // download.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Remember when the cancel dialog was shown
                        startCancelDialogTime = System.currentTimeMillis();

                        updownCancel = true;

                        // mProgressDialog now points at the "cancel requested" dialog, because the
                        // button closes the first one. Every later cancel() closes this one.
                        mProgressDialog = new ProgressDialog(mActivity);
                        mProgressDialog.setMessage(mActivity.getString(R.string.request_cancel));
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // The cancel request is posted rather than sent inline, so it leaves the
                        // button callback before reaching SmbManager.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                SmbManager.cancelDownloadMusicFiles();

                            }
                        });


                    }
                });
        mProgressDialog.show();
        mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        new Thread(new Runnable() {
            public void run() {

                // Cancelled before the download started
                if (updownCancel) {

                    managerCancelCheck();

                    mProgressDialog.cancel();

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(getString(R.string.download_failed_title));
                    builder.setMessage(R.string.download_failure);
                    builder.setPositiveButton(R.string.dialog_ok, null);
                    builder.show();

                } else {


                    // downloadMusicFiles runs on this worker thread. Its callbacks post to
                    // mHandler before touching any view.
                    SmbManager.RequestProcessStatus status = SmbManager.downloadMusicFiles(mActivity, tracks, new SmbManager.DownloadMusicFilesCallback() {
                        @Override
                        public void DownloadFinish(final ArrayList<String> downloadPaths) {

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    onResume();

                                    // The compilation track list is rebuilt from the saved
                                    // compilationTrackData, so it shows the new files.
                                    if (PlayListActivity.this.isCompilation) {
                                        setFragment(true, true, PlayListFragment.fragment_type.artistCompilationTrack, PlayListActivity.this.compilationTrackData);
                                    }

                                    // This call comes before cancel(), so a cancel dialog stays up
                                    // for its minimum time. It can block the handler's thread for
                                    // up to 2 s.
                                    managerCancelCheck();
                                    mProgressDialog.cancel();

                                    // Show the result of the download
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    builder.setTitle(R.string.download_complete_title);
                                    String message;
                                    // Example: with 10 tracks and 7 paths the message gets 10 and
                                    // 3. With 0 paths it reads as cancelled if cancel was pressed,
                                    // and as total failure if not. With 10 paths it reads as
                                    // complete.
                                    if (downloadPaths.size() != tracks.size()) {

                                        if (downloadPaths.size() == 0) {
                                            if (updownCancel) {
                                                message = String.format(getString(R.string.transport_cancel), tracks.size(), downloadPaths.size());
                                            } else {
                                                message = String.format(getString(R.string.transport_failed_all), tracks.size());
                                            }

                                        } else {
                                            message = String.format(getString(R.string.transport_failed), tracks.size(), tracks.size() - downloadPaths.size());
                                        }
                                    } else {
                                        message = String.format(getString(R.string.transport_complete), tracks.size());
                                    }
                                    builder.setMessage(message);
                                    builder.setPositiveButton(R.string.dialog_ok, null);
                                    builder.show();

                                }

                            });

                        }

                        @Override
                        public void DownloadStatus(final int count, final int percent) {

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // After a cancel, every progress report sends the cancel
                                    // request again instead of updating the message.
                                    if (!updownCancel) {

                                        managerCancelCheck();

                                        // The arguments are the finished count, the total number
                                        // of tracks and the percent from SmbManager.
                                        mProgressDialog.setMessage(String.format(getString(R.string.download_message), count, tracks.size(), percent));

                                    } else {
                                        SmbManager.cancelDownloadMusicFiles();
                                    }
                                }
                            });

                        }
                    });

                    if (status != SmbManager.RequestProcessStatus.Success) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                managerCancelCheck();
                                mProgressDialog.cancel();

                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(getString(R.string.download_failed_title));
                                // Running out of storage has its own message. Every other
                                // non-Success status shows the generic failure.
                                if (status == SmbManager.RequestProcessStatus.OverStorage) {
                                    builder.setMessage(R.string.download_storage_error);
                                } else {
                                    builder.setMessage(R.string.download_failure);
                                }
                                builder.setPositiveButton(R.string.dialog_ok, null);
                                builder.show();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Set when the user cancelled the download
     */
    private boolean updownCancel = false;
    /**
     * Time the cancel dialog was shown, 0 when none is shown
     */
    private long startCancelDialogTime = 0;

    /**
     * Keeps the cancel dialog up for at least 2 s. Example: cancel is pressed at t and this runs
     * at t+500 ms, so it sleeps 1500 ms. Afterwards the time is reset, so a second call returns at
     * once. An interrupt just ends the wait early.
     */
    private void managerCancelCheck() {

        // Keep the cancel dialog visible for at least 2 seconds
        if (startCancelDialogTime != 0) {
            long pastTime = System.currentTimeMillis() - startCancelDialogTime;
            if (pastTime < 2000) {
                try {
                    Thread.sleep(2000 - pastTime);
                } catch (InterruptedException e) {
                }
            }
            startCancelDialogTime = 0;
        }
    }

    /**
     * Asks to delete an album
     * @param isNas true to delete from the NAS, false to delete locally
     * @param _deleteTracks tracks to delete
     * @param _albumData album data
     */
    public void deleteAlbum(final boolean isNas, ArrayList<TrackData> _deleteTracks, TrackData _albumData) {
        final ArrayList<TrackData> deleteTracks = _deleteTracks;
        // The title comes from the first track, so the list must not be empty and its Album must
        // not be null.
        TrackData track = deleteTracks.get(0);
        String device = "";
        if (!isNas) {
            device = getString(R.string.device_local);
        } else {
            device = getString(R.string.device_nas);
        }
        String title = getString(R.string.unknown_album);
        if (!track.Album.equals("")) {
            title = track.Album;
        }
        if (!isNas) {
            deleteContents(_deleteTracks, getDeleteMessage(device, title));
        } else {
            deleteNasContents(deleteTracks, getDeleteMessage(device, title));
        }
    }

    /**
     * Asks to delete an artist
     * @param isNas true to delete from the NAS, false to delete locally
     * @param _deleteTracks tracks to delete
     * @param _artistData artist data
     */
    public void deleteArtist(final boolean isNas, ArrayList<TrackData> _deleteTracks, TrackData _artistData) {
        String device = "";
        if (!isNas) {
            device = getString(R.string.device_local);
        } else {
            device = getString(R.string.device_nas);
        }
        String title = getString(R.string.unknown_artist);
        // The title comes from _artistData, not from the tracks, so _artistData must not be null.
        if (!_artistData.Artist.equals("")) {
            title = _artistData.Artist;
        }
        if (!isNas) {
            deleteContents(_deleteTracks, getDeleteMessage(device, title));
        } else {
            deleteNasContents(_deleteTracks, getDeleteMessage(device, title));
        }
    }

    public void deleteTrack(final boolean isNas, ArrayList<TrackData> _deleteTracks, TrackData _albumData) {
        final ArrayList<TrackData> deleteTracks = _deleteTracks;
        // The title comes from the first track only, even when several tracks are deleted.
        TrackData track = deleteTracks.get(0);
        String device = "";
        if (!isNas) {
            device = getString(R.string.device_local);
        } else {
            device = getString(R.string.device_nas);
        }
        String title = getString(R.string.unknown_title);
        if (!track.Title.equals("")) {
            title = track.Title;
        }
        if (!isNas) {
            deleteContents(_deleteTracks, getDeleteMessage(device, title));
        } else {
            deleteNasContents(deleteTracks, getDeleteMessage(device, title));
        }
    }

    /**
     * @param device
     * @param title
     * @return
     * @brief Builds the delete confirmation message, with another text when the TSUTAYA app is installed
     */
    private String getDeleteMessage(String device,String title) {
        // getLaunchIntentForPackage returns null when the package has no launchable activity. In
        // that case the plain message is used.
        Intent intent = getPackageManager().getLaunchIntentForPackage("ltd.co.tsutaya.tair");
        if (intent == null) {
            return getString(R.string.dialog_delete, device,title);
        } else {
            return getString(R.string.dialog_delete_from_tair, device,title);
        }
    }

    public void deleteSearchCard(ArrayList<TrackData> _deleteTracks) {
        SearchCardDBManager database = new SearchCardDBManager(mActivity);
        // Only the search card of the first track is deleted.
        database.deleteSearchingCard(_deleteTracks.get(0).DBSearchCardId);
        setFragment(true, false, PlayListFragment.fragment_type.searchCard, null);
    }

    /**
     * Asks to delete local contents
     * @param _tracks  tracks to delete
     * @param _message  confirmation message
     */
    public void deleteContents(final ArrayList<TrackData> _tracks, String _message) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(R.string.dialog_delete_title);
        dialog.setMessage(_message);
        dialog.setCancelable(true);
        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (ContextCompat.checkSelfPermission(PlayListActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Request code 1 marks a local delete. The tracks wait in
                            // backupTracks.
                            ActivityCompat.requestPermissions(PlayListActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                            backupTracks = new ArrayList<>();
                            backupTracks.addAll(_tracks);
                        } else {
                            deleteContentsStart(_tracks);
                        }
                    }
                });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }



    private void deleteContentsStart(final ArrayList<TrackData> _tracks) {
        // deleteStart checks this flag before each track.
        mClickCancel = false;

        // Check whether any track lies on external storage
        boolean deleteLocalExternal = false;
        for (TrackData _track : _tracks) {
            // Tracks with a null localDirPath are not counted as external here.
            if(_track.localDirPath != null && SDUtil.isPathExternal(_track.localDirPath, this)) {
                deleteLocalExternal = true;
                break;
            }
        }

        // External tracks need an inserted SD card
        if (deleteLocalExternal) {
            boolean isSD = true;
            // Without an SD card, the error is shown and nothing is deleted, not even the tracks
            // on internal storage.
            if (!SDUtil.checkSDExist(getApplication())) {
                isSD = false;
            }

            if (!isSD) {
                showErrorWritePermission();

                return;
            }
        }

        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getString(R.string.delete_now));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // The time is taken before the thread starts, so the minimum display time includes thread
        // startup.
        final long startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {

                deleteStart(_tracks);

                // Keep the progress dialog visible for at least 2 seconds
                long takeTime = System.currentTimeMillis() - startTime;
                // Example: a delete that takes 500 ms sleeps another 1500 ms. The wait is skipped
                // after a cancel.
                if (!mClickCancel && takeTime < 2 * 1000) {
                    try {
                        Thread.sleep(2 * 1000 - takeTime);
                    } catch (InterruptedException e) {
                    }
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        mProgressDialog.cancel();
                        onResume();

                    }
                });


            }
        }).start();

    }

    private void showErrorWritePermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_error);
        builder.setMessage(R.string.error_sdcard_action);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Pressing OK sends the user to grant SD card access.
                grantPermissionSDCard(true);
            }
        });
        builder.show();
    }

    // Tracks kept while a permission request is pending
    private ArrayList<TrackData> backupTracks;

    /**
     * Deletes every local DB entry with the same track id
     */
    private void deleteTrackDBFromLocal(TrackData _track) {

        NasContentsDB database = new NasContentsDB(mActivity);

        // The whole track list is scanned. Every row with an equal TrackId is deleted, not only
        // the first. _track.TrackId must not be null.
        ArrayList<TrackData> dbTracks = database.getTrackList(null);
        for (TrackData dbTrack : dbTracks) {
            if (_track.TrackId.equals(dbTrack.TrackId) ) {

                database.deleteTrack(null, dbTrack.DBTrackId, NasContentsDB.db_type.type_local, false);

            }

        }
    }

    private void deleteStart(ArrayList<TrackData> _tracks) {

        ArrayList<TrackData> tracks = _tracks;
        for (TrackData track : tracks) {

            // Cancel is checked between tracks only. A track already started is finished first.
            if (mClickCancel) {
                break;
            }


            try{
                // The MediaStore row is matched by its _ID, which is the track's TrackId as a
                // string.
                mActivity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(track.TrackId)});

                NasContentsDB database = new NasContentsDB(mActivity);

                // Remove this track's part from the album artist id
                if (track.sources != null && track.sources.length() == 1) {
                    String albumArtistId = database.getAlbumArtistId(null,track.Album, track.DBAlbumId);
                    String aunikeElement = "_" + track.Title + "_";

                    if (TextUtils.isEmpty(track.Artist)) {
                        aunikeElement += "<unknown>";
                    } else {
                        aunikeElement += track.Artist;
                    }

                    if (!TextUtils.isEmpty(albumArtistId)) {
                        database.updateAlbumArtistByAbumArtistID(null, albumArtistId,
                                albumArtistId.replace(aunikeElement, ""), track.Album);
                    }
                }

                // The local DB row is removed before the file. A later failure still leaves the
                // row deleted.
                database.deleteTrack(null,track.DBTrackId, NasContentsDB.db_type.type_local, false);

                // Files outside the primary external storage are on the SD card
                String path = Environment.getExternalStorageDirectory().getPath();
                // A path outside the primary external storage goes through SDWrite with the saved
                // SD card URI. A null localDirPath throws here, and the exception is only logged.
                if (!track.localDirPath.contains(path)) {

                    SDPreference sdPref = new SDPreference(mActivity.getApplicationContext());
                    SDWrite sdWrite = new SDWrite(mActivity.getApplicationContext(),
                            sdPref.loadUri());

                    // Without an SD card the file stays, but directory cleanup still runs.
                    if (SDUtil.checkSDExist(mActivity)) {
                        sdWrite.delete(track.localDirPath + "/" + track.localFilePath);
                    }

                    CreanUpDirectory(track.localDirPath, true);
                } else {

                    File file = new File(track.localDirPath + "/" + track.localFilePath);
                    file.delete();

                    CreanUpDirectory(track.localDirPath, false);
                }
                // The player is told about the removed path last. An exception anywhere in this
                // block is logged, and the loop goes on with the next track.
                mService.DeleteMusic(track.localDirPath + "/" + track.localFilePath);

            } catch (Exception e) {
                Log.e("PlayListActivity", "deleteContents:" + e);
            }

            NasContentsDB db = new NasContentsDB(mActivity);

            // Reload the shown album track list, since its DB data changed
            PlayListFragment listFragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
            // Only an open album track list is reloaded, and it is reloaded after every track.
            if (listFragment != null && listFragment.mType == PlayListFragment.fragment_type.albumTrack && listFragment.mAlbumData != null) {

                TrackData outData = db.getAlbum(null, listFragment.mAlbumData.DBAlbumId);
                listFragment.initializationWithAlbum(mActivity, outData);

            }

        }

    }

}
