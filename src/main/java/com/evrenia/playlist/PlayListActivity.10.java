package com.evrenia.playlist;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Toast;
import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.lyrics.LyricsMessage;
import com.evrenia.network.NasContentsDB;
import com.evrenia.permission.BaseFragmentActivity;
import com.evrenia.player.AudioPlayInfo;
import com.evrenia.player.AudioPlayerActivity;
import com.evrenia.player.IAudioPlayService;
import com.evrenia.playlist.artisttabs.FragmentTabsControler;
import com.evrenia.playlist.searchcard.BaseSearchCardFragment;
import com.evrenia.playlist.searchcard.editor.SearchCardEditorAdapter;
import com.evrenia.playlist.searchcard.editor.SearchCardEditorFragment;
import com.evrenia.samba.SmbManager;
import com.evrenia.searchcard.SearchCardDBManager;
import com.evrenia.searchcard.SearchingCard;
import com.evrenia.smq.SmqClient;
import com.evrenia.smq.UpdateRequest;
import com.evrenia.smq.UpdateResponce;
import com.evrenia.utility.DialogUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import jp.wellavio.cdreco.R;
import jp.wellavio.sdcardlib.business.usecase.SDWrite;
import jp.wellavio.sdcardlib.data.storage.SDPreference;

public class PlayListActivity
        extends BaseFragmentActivity
        implements View.OnClickListener
        ,PlayListFragment.PlayListFragmentListener
        ,MenuItem.OnMenuItemClickListener
        ,BaseFragmentActivity.PermissionResultListener
{

    private static Handler mHandler;

    private static final String TAG = PlayListActivity.class.getSimpleName();

    MyApplication mApplication;

    private FragmentTabsControler mFragmentTabsControler;

    private Menu mMenu;

    private ProgressDialog mProgressDialog;

    private PlayListActivity mActivity = null;

    private IAudioPlayService mService = null;

    private AudioPlayInfo mCurrentPlayingInfo = null;

    private PopupMenu mPopup = null;

    public boolean isCompilation = false;

    public TrackData compilationTrackData = null;

    private boolean isReturnScreen = false;

    private int restorePlayingPostion = 0;

    private SmqClient mSmqClient = new SmqClient();

    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    private boolean updownCancel = false;

    private long startCancelDialogTime = 0;

    public void deleteNasContents(final ArrayList<TrackData> _deleteTracks, String AlertMsg){


        // Keeps the first track for each nasDirPath and nasFilePath pair, in input order; every
        // later copy is dropped. Both fields must be non-null, because equals is called on them.
        final ArrayList<TrackData> deleteTracks = new ArrayList<>();

        // duplicate check and remove

        for(TrackData track : _deleteTracks){
            boolean duplicate = false;
            for(TrackData dupli : deleteTracks){
                if(track.nasDirPath.equals(dupli.nasDirPath) && track.nasFilePath.equals(dupli.nasFilePath)) {
                    duplicate = true;
                    break;
                }
            }
            if(!duplicate)
                deleteTracks.add(track);
        }

        // Nothing is touched until OK is pressed; Cancel or tapping outside just closes this
        // confirmation.
        AlertDialog.Builder delete_ckalert = new AlertDialog.Builder(mActivity);
        delete_ckalert.setTitle(R.string.dialog_delete_title);

        delete_ckalert.setMessage(AlertMsg);
        delete_ckalert.setCancelable(true);

        delete_ckalert.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Reset for each run, so a cancel from an earlier delete does not stop this
                    // one.
                    updownCancel = false;
                    //削除処理 キャンセルダイアログ
                    mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setTitle("");
                    mProgressDialog.setMessage(mActivity.getString(R.string.delete_ready));
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The button closes the first progress dialog, so
                                    // mProgressDialog now points at the cancel-request dialog.
                                    // Later calls to cancel() close this one instead.
                                    startCancelDialogTime = System.currentTimeMillis();
                                    updownCancel = true;
                                    mProgressDialog = new ProgressDialog(mActivity);
                                    mProgressDialog.setMessage(mActivity.getString(R.string.request_cancel));
                                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    mProgressDialog.setCancelable(false);
                                    mProgressDialog.show();

                                    // キャンセル要求
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SmbManager.cancelDeleteMusicFiles();
                                        }
                                    });
                                }
                            }
                    );
                    mProgressDialog.show();
                    //スリープを起動させない
                    mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Player-service calls and SMB deletion run off the UI thread. Every dialog
                    // change from here is posted through mHandler.
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            //audiopalyserviceにmsg
                            for (TrackData track : deleteTracks) {
                                try {
                                    // The URL path drops the first two "/" segments of the box
                                    // root and adds "/cdreco". For example, "/a/b/c" splits into
                                    // "", "a", "b", "c"; skipping indexes 0 and 1 gives "/b/c",
                                    // then "/b/c/cdreco".
                                    MyPreferences mmypref = new MyPreferences(mActivity);
                                    String[] temp;
                                    temp = mmypref.GetBoxRootPath().split("/");
                                    String path = "";
                                    for (int i = 0; i < temp.length; i++) {

                                        if (i == 1) {
                                            continue;
                                        } else if (i == 0) {
                                            continue;
                                        } else {
                                            path = path + "/" + temp[i];
                                        }
                                    }
                                    path = path + "/cdreco";
                                    // Tells the player service about each track before its file is
                                    // deleted. An exception here is dropped so the remaining
                                    // tracks are still sent.
                                    mService.DeleteMusic("http://127.0.0.1" + path + track.nasDirPath + "/" + track.nasFilePath);

                                } catch (Exception e) {
                                }

                            }

                            // Cancel is checked only once, after the service loop and before SMB
                            // deletion starts. A cancel during deletion relies on
                            // SmbManager.cancelDeleteMusicFiles.
                            if (updownCancel == true) {
                                deleteFailurePopup();
                                return;
                            }

                            //削除処理
                            if(SmbManager.deleteMusicFiles(mActivity, deleteTracks, new SmbManager.DeleteMusicFilesCallback() {
                                @Override
                                public void DeleteStatus(final int count) {

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // After a cancel, the dialog shown is the
                                            // cancel-request one, so its text is not replaced with
                                            // progress counts.
                                            if(!updownCancel) {
                                                mProgressDialog.setMessage(String.format(getString(R.string.delete_message), count, deleteTracks.size()));
                                            }

                                        }
                                    });
                                }

                                @Override
                                public void DeleteFinish(final SmbManager.LockFileState lock, final ArrayList<String> _errTracks) {
                                    mHandler.post(new Runnable() {
                                        // This field is set when the Runnable is built on the
                                        // calling thread at post time, not when run() executes.
                                        PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
                                        @Override
                                        public void run() {
                                            NasContentsDB nasContentsDB = new NasContentsDB(mActivity);
                                            // Reloads the open album's tracks from the NAS
                                            // database so the deleted songs disappear from the
                                            // list.
                                            if (fragment != null && fragment.mType == PlayListFragment.fragment_type.albumTrack) {
                                                if(fragment.mAlbumData != null)
                                                    fragment.initializationWithAlbum(mActivity, nasContentsDB.getAlbum(null, fragment.mAlbumData.DBAlbumId));
                                            }
                                            onResume();
                                            if(isCompilation) {
                                                setFragment(true, true, PlayListFragment.fragment_type.artistCompilationTrack, compilationTrackData);
                                            }
                                            // Closes whichever dialog is current: the progress
                                            // dialog, or the cancel-request dialog if cancel was
                                            // pressed.
                                            mProgressDialog.cancel();
                                            AlertDialog.Builder delete_ckalert = new AlertDialog.Builder(mActivity);

                                            // Only a lock held by another device gives the failure
                                            // title. Otherwise the message shows the error count
                                            // against the deduplicated total, e.g. 2 and 10.
                                            if (lock == SmbManager.LockFileState.Lockd) {
                                                delete_ckalert.setTitle(R.string.delete_failed_title);
                                                delete_ckalert.setMessage(getString(R.string.delete_other_device_lock));
                                            } else {
                                                delete_ckalert.setTitle(R.string.delete_complete_title);
                                                delete_ckalert.setMessage(String.format(getString(R.string.complete_count), _errTracks.size(), deleteTracks.size()));
                                            }

                                            delete_ckalert.setCancelable(true);
                                            delete_ckalert.setPositiveButton(R.string.dialog_ok, null);
                                            delete_ckalert.show();

                                        }
                                    });
                                }
                            }) == false){

                                deleteFailurePopup();

                            }
                        }
                    });
                    thread.start();
                }
            }
        );
        delete_ckalert.setNegativeButton(android.R.string.cancel, null);
        delete_ckalert.show();
    }

    /**
     * Can be called from the worker thread, since all dialog work is posted to mHandler.
     * mProgressDialog is always set before the worker starts.
     */
    private void deleteFailurePopup(){
        mHandler.post(new Runnable() {
            public void run() {
                mProgressDialog.cancel();

                AlertDialog.Builder delete_ckalert = new AlertDialog.Builder(mActivity);
                delete_ckalert.setTitle(getString(R.string.delete_failed_title));
                delete_ckalert.setMessage(R.string.delete_failure);

                delete_ckalert.setPositiveButton(R.string.dialog_ok, null);
                delete_ckalert.show();
            }
        });
    }

    /**
     * Returns false, deleting nothing, if the directory holds any entry other than a file named
     * ".toc". Otherwise it deletes ".toc" and then the directory, through SDWrite when Cd_car is
     * true and java.io.File otherwise. It returns true without checking whether either delete
     * worked.
     */
    public boolean CreanUpDirectory(String target, boolean Cd_car){

        File delFolder = new File(target);
        File[] delFiles = delFolder.listFiles();
        File delFile=null;
        // listFiles gives null when target is missing or not a directory. The loop is then skipped
        // and the directory delete is still attempted.
        if(delFiles!=null){
        for(File file : delFiles)
            {
                delFile=file;
                if(delFile.isFile() && delFile.getName().equals(".toc")) {
                    // .tocのみなら削除可能
                }
                else{
                    return false;
                }
            }
        }

        SDPreference sdPreference = new SDPreference(getApplicationContext());
        SDWrite sdWrite = new SDWrite(getApplicationContext(), sdPreference.loadUri());
        //.tocが存在
        if(delFile!=null) {
            if (Cd_car) {
                sdWrite.delete(delFile.getAbsolutePath());
            } else {
                delFile.delete();
            }
        }

        if(Cd_car){
            sdWrite.delete(target);
        }else{
            delFolder.delete();
        }

        return true;
    }




    private String restorePlayingSeachCardName = null;
    private String restorePlayingTrackData = null;
    private MyPreferences mMyPref = null;



    /**
     * Playbackstateを更新する
     */
    private void UpdatePlaybackState()
    {

        // Only a started player counts as playing; otherwise the playing info is cleared.
        try {

            AudioPlayInfo info;
            info = mService.GetInfo();
            if (info != null && info.mStarted) {
                mCurrentPlayingInfo = info;
            }
            else {
                mCurrentPlayingInfo = null;
            }
        }
        // 再生中のデータ取得でエラーが起きたら何もしない
        catch (Exception e){
            // On a service error, the menu and fragment keep their previous playing state.
            return;
        }

        updateNerbyData(mCurrentPlayingInfo);

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // A null mMenu, before the options menu exists, or a missing "song_list" fragment
                // throws here. The error is caught and this update is skipped.
                try {
                    if (mCurrentPlayingInfo != null) {
                        mMenu.findItem(R.id.action_playing).setVisible(true);
                    } else {
                        mMenu.findItem(R.id.action_playing).setVisible(false);
                    }
                    PlayListFragment fragment = (PlayListFragment) getFragmentManager().findFragmentByTag("song_list");
                    fragment.setPlayingInfo(mCurrentPlayingInfo);

                    invalidateOptionsMenu();
                }catch(Exception e){

                }
            }
        });

    }

    private void updateNerbyData(AudioPlayInfo info){

        // Reports only while something is playing, the audio player screen flag is off, and a room
        // number is set.
        if (info != null && !mMyPref.getAudioPlayerActivity() && (null != mMyPref.getRoomNumber()) && (!mMyPref.getRoomNumber().isEmpty())) {

            Log.i(TAG, "## updateNerbyData==>>> room=" + mMyPref.getRoomNumber() + ", " + mApplication.isApplicationInvisible());

            LyricsMessage lyricsMessage = new LyricsMessage();

            //music-CTL起動時からの時間
            long innerTime = System.currentTimeMillis() - mApplication.getBaseTime();
            SharedPreferences preference = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            // Both times are in milliseconds. For example, NTP 1,000,000, innerTime 5,000 and
            // mCurPos 3,000 give a position time of 1,002,000.
            String uuid = LyricsMessage.createUUID(preference);

            //U-CTL起動時からの時間とNTPの時間を加算してpositionTimeを算出する
            UpdateRequest updateRequest = new UpdateRequest(mMyPref.getRoomNumber(), uuid
                , info.mCurPos, info.mMetaAlbum, info.mMetaArtist, info.mMetaTitle
                , info.mDuration, (mApplication.getNTPTime() + innerTime - info.mCurPos)
                , info.mPlaying, innerTime, "0");

            Observable<UpdateResponce> observable = mSmqClient.getSmqApiInstance().update(updateRequest);
            // Each request's disposable is collected in mCompositeDisposable. The request runs on
            // the io scheduler, and its results come back on the main thread.
            mCompositeDisposable.add(
                observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<UpdateResponce>() {
                            @Override
                            public void onNext(UpdateResponce updateResponce) {
                                // Any error response clears the room number, so the check above
                                // stops further updates until a new number is entered. Error code
                                // "100" gets the room-number message; all others get the general
                                // one.
                                if (updateResponce.isErrorResponce()) {
                                    Log.i(TAG, "Info/UpdateResponce errcode : " + updateResponce.errcode);
                                    //ここで入力ルーム番号エラーのため設定画面へ戻るか新規入力かの選択する
                                    if (updateResponce.errcode.equals("100")) {
                                        Toast.makeText(mActivity, getString(R.string.lyrics_network_utaimasshi_room_number), Toast.LENGTH_LONG).show();
                                    }else{
                                        Toast.makeText(mActivity, getString(R.string.lyrics_network_utaimasshi_error), Toast.LENGTH_LONG).show();
                                    }
                                    mMyPref.putRoomNumber("");
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.i(TAG, "Err/UpdateResponce : " + e);
                                Toast.makeText(mActivity, getString(R.string.lyrics_network_error), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onComplete() {
                            }
                        })
            );

        }
    }




    @Override
    public void onTitleSearchCardClick(PlayListFragment.fragment_type type, View title_icon, ArrayList<TrackData> result) {

        // An empty or null result does nothing: no file is written and no player is started.
        if(result != null && result.size() > 0) {
            String playList = null;
            File outFile = new File(getCacheDir(), "playlist.tmp");
            StringBuilder list = new StringBuilder();

            FileWriter fw = null;
            BufferedWriter bw = null;
            try {
                fw = new FileWriter(outFile);
                bw = new BufferedWriter(fw);

                // Each track writes eight lines: album-artist marker, path, album, artist, title,
                // artwork, DBAlbumId and AlbumId. Null title, artwork and DBAlbumId are written as
                // empty lines.
                for(TrackData track : result){

                    StringBuilder android = new StringBuilder();

                    android.append("##ALBUM_ARTIST##" + (track.AlbumArtist != null?track.AlbumArtist:""));

                    android.append(System.getProperty("line.separator"));
                    // Source order is index 0 (local), then 2 (media), then 1 (NAS). If none is
                    // set, the path line is empty.
                    if(track.sources.get(0)) {
                        android.append(track.localDirPath + "/" + track.localFilePath);
                    }
                    else if (track.sources.get(2)) {
                        android.append(track.mediaDirPath + "/" + track.mediaFilePath);
                    }
                    else if (track.sources.get(1)) {
                        android.append("http://127.0.0.1" + track.nasDirPath + "/" + track.nasFilePath);
                    }

                    list.append(
                        android.append(System.getProperty("line.separator"))
                            .append(track.Album).append(System.getProperty("line.separator"))
                            .append(track.Artist).append(System.getProperty("line.separator"))
                            .append((track.Title != null ? track.Title : "")).append(System.getProperty("line.separator"))
                            .append((track.Artwork != null ? track.Artwork : "")).append(System.getProperty("line.separator"))
                            .append((track.DBAlbumId != null ? track.DBAlbumId : "")).append(System.getProperty("line.separator"))
                            .append("" + track.AlbumId).append(System.getProperty("line.separator"))
                    );

                }
                bw.write(list.toString());
            } catch (IOException e) {
            }
            try {
                bw.flush();
                bw.close();
                fw.close();
            }catch (IOException e){

            }

            //現在の再生リスト(currentPlayList)を保持
            try{
                // The card name is used only for search-card lists. A missing fragment or card
                // leaves playList null, so PLAYLISTTITLE is not sent.
                if(type == PlayListFragment.fragment_type.searchCardTrack)
                    playList = ((PlayListFragment) getFragmentManager().findFragmentByTag("song_list")).mSearchCardData.SearchCard;
            }catch (Exception e){
            }

            //再生情報(Pos/playlist/cardTitle)をへ保持
            restorePlayingPostion = 0;
            restorePlayingSeachCardName = playList;
            restorePlayingTrackData = list.toString();

            mMyPref.setRestorePlayPosition(0);
            mMyPref.setRestoreSearchCardName(playList);
            mMyPref.setRestorePlayList(list.toString());

            Intent intent = new Intent(mActivity, AudioPlayerActivity.class);

            intent.putExtra("PLAYLISTFILE", outFile.getAbsolutePath());
            intent.putExtra("POSITION",  0);
            intent.putExtra("launchActivity", "launchFromActivity");
            intent.putExtra("RESTOREPLAYER", isReturnScreen);
            intent.putExtra("RESTOREPLAY", mMyPref.getRestorePlayerFlg());
            intent.putExtra("ROOM_NUMBER", mMyPref.getRoomNumber());

            if(playList != null)
                intent.putExtra("PLAYLISTTITLE", playList);

            startActivity(intent);
        }
    }

    public void onAddNewSearchCard() {
        showDialogAddSearchCard(new IAddSearchCardListener() {
            @Override
            public void onAddClick(String cardName)
            {
                // Names longer than 100 characters are rejected before the database is opened.
                if (cardName.length() > 100) {
                    String msg = String.format(getResources().getString(R.string.maximum_searchcard_name_message), 100);
                    DialogUtil.showAlertDialog(mActivity, msg);

                }else{
                    SearchingCard searchingCard = new SearchingCard(cardName);
                    SearchCardDBManager searchCardDBManager = new SearchCardDBManager(mActivity);
                    // At most 100 cards are allowed. At the limit, an alert is shown, but the
                    // editor list below is still refreshed.
                    if (searchCardDBManager.getCountFromTable("searching_card") < 100) {
                        long cardId = searchCardDBManager.addSearchingCard(searchingCard);
                        // The row id returned by the database is narrowed to int.
                        searchingCard.setId((int) cardId);

                    } else {
                        String msg = String.format(getResources().getString(R.string.maximum_searchcard_message), 100);
                        DialogUtil.showAlertDialog(mActivity, msg);
                    }

                    // The card list is refreshed only when the current tab is the search-card
                    // editor.
                    BaseSearchCardFragment searchCardFragment = mFragmentTabsControler.getCurrentSearchCardFragment();
                    if (searchCardFragment != null && searchCardFragment instanceof SearchCardEditorFragment) {
                        SearchCardEditorFragment fragment = (SearchCardEditorFragment) searchCardFragment;
                        SearchCardEditorAdapter searchCardEditorAdapter = fragment.getAdapter();
                        searchCardEditorAdapter.setSearchCardList(fragment.updateSearchCardList());
                        searchCardEditorAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
    private interface IAddSearchCardListener {
        void onAddClick(String cardName);
    }


    public void dismissPopup(){
        // Does nothing when no popup has been created.
        if(mPopup != null) mPopup.dismiss();
    }

}
