/*
 * Builds each request from R.string.cdjournal_url, a path segment and name/value query pairs
 * (open), and reads answers with status 200 as UTF-8 text (read). Single lookups run as
 * RequestCDJournalAsyncTask on the shared thread pool and report to an IRequestListener on the
 * main thread. The bulk and kana updates run on plain threads and call lookupAlbum synchronously.
 * mStatusCode is written by both paths and holds whichever answer came last. mCancelUpdate is set
 * by cancelUpdateCDJornalInfor and checked between albums and before the broadcast.
 */
package com.evrenia.explanation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdripper.AlbumItem;
import com.evrenia.network.CDJournalDB;
import com.evrenia.player.AudioPlayInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.wellavio.cdreco.R;

/**
 * Client of the CD Journal disc information service (R.string.cdjournal_url): album, artist,
 * news and song lookups answer with the service's JSON text, and the bulk update stores the
 * release dates and kana of the library's albums in CDJournalDB, then ends with the local
 * broadcast UPDATE_ALBUM_INFOR_BROADCAST.
 */
public class CDJournalRequestManager {
    private static final String TAG = "CDJournalRequestManager";

    public interface IRequestListener {
        void onRequest();
        void onSuccess(Object response);
        void onFail(String message);
        void onNoContent();
    }

    /** HTTP status of the last answer, "" before any. */
    private String mStatusCode = "";
    /**
     * Volatile because the cancel call and the update thread that reads it run on different
     * threads.
     */
    private volatile boolean mCancelUpdate = false;

    public String getStatusCode() {
        return mStatusCode;
    }

    /** One lookup: the listener hears onRequest first, then one of the three outcomes. */
    public class RequestCDJournalAsyncTask extends AsyncTask<Void, Void, String> {
        private final IRequestListener mListener;
        private final String mPath;
        private final String[] mParams;
        /**
         * Stays 0 when no answer arrives, so a failed connection leaves mStatusCode as "0".
         */
        private int mCode;
        private String mError;

        RequestCDJournalAsyncTask(String path, IRequestListener listener, String... params) {
            mPath = path;
            mListener = listener;
            mParams = params;
        }

        @Override
        protected void onPreExecute() {
            mListener.onRequest();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                HttpURLConnection con = open(mPath, mParams);
                mCode = con.getResponseCode();
                // Only a 200 answer is read; other codes return null and are sorted in
                // onPostExecute.
                return mCode == HttpURLConnection.HTTP_OK ? read(con.getInputStream()) : null;
            } catch (Exception e) {
                // Any exception, including one while reading a 200 body, becomes onFail with its
                // text, whatever mCode holds.
                mError = e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String body) {
            mStatusCode = String.valueOf(mCode);
            if (mError != null) {
                mListener.onFail(mError);
            } else if (mCode == HttpURLConnection.HTTP_NO_CONTENT || mCode == HttpURLConnection.HTTP_NOT_FOUND
                    || (mCode == HttpURLConnection.HTTP_OK && (body == null || body.isEmpty()))) {
                mListener.onNoContent();
            } else if (mCode != HttpURLConnection.HTTP_OK) {
                mListener.onFail("HTTP " + mCode);
            } else {
                mListener.onSuccess(body);
            }
        }
    }

    private RequestCDJournalAsyncTask request(String path, IRequestListener listener, String... params) {
        RequestCDJournalAsyncTask task = new RequestCDJournalAsyncTask(path, listener, params);
        // The shared thread pool lets several lookups run at once.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public RequestCDJournalAsyncTask reqCDJournalGetAlbumInfo(TrackData track, IRequestListener listener) {
        return request("album", listener, "title", track.Album, "artist", track.Artist);
    }

    public RequestCDJournalAsyncTask reqCDJournalGetMultipleArtist(String artist, IRequestListener listener) {
        return request("artist", listener, "name", artist);
    }

    public RequestCDJournalAsyncTask reqCDJournalGetNews(String nameCode, IRequestListener listener) {
        return request("news", listener, "namecd", nameCode);
    }

    public RequestCDJournalAsyncTask reqCDJournalGetSongInfoType3(AudioPlayInfo info, IRequestListener listener) {
        return request("song", listener, "title", info.mMetaTitle, "artist", info.mMetaArtist, "album", info.mMetaAlbum);
    }

    public RequestCDJournalAsyncTask reqCDJournalGetSongInfoType2(SongType3Information.InfoType3Song song, IRequestListener listener) {
        return request("songartist", listener, "kcd", song.kcd,
                "discno", String.valueOf(song.discno), "trackno", String.valueOf(song.trackno));
    }

    /**
     * Looks up the given album (a disc being imported), or else every library album whose songs
     * have no kana yet, and stores what the service knows. The broadcast carries
     * update_infor_success and, for a given album, the album with its CD Journal fields filled.
     * The dialog (if any) is shown while the update runs; the caller's receiver closes it.
     */
    public void updateCDJornalInfor(final Activity activity, final CDJournalDB db, final AlbumItem album, final ProgressDialog dialog) {
        // Reset on each call, so an earlier cancel does not stop this run.
        mCancelUpdate = false;
        if (dialog != null) {
            // Shown through runOnUiThread, since the caller's thread is not known.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                if (album != null) {
                    // The found values are written into the given AlbumItem, which is the object
                    // put into the broadcast; a failed lookup only sets success to false.
                    CdInfoObject.Result r = lookupAlbum("title", album.mAlbumName, "artist", album.mArtistName);
                    success = r != null;
                    if (r != null) {
                        album.mKcd = r.kcd;
                        album.mCDJorunalAlbumNameKana = r.titlenmk;
                        album.mCDJorunalReleaseDate = r.released;
                        if (!r.artists.isEmpty()) album.mCDJorunalArtistKana = r.artists.get(0).namenmk;
                    }
                } else {
                    ArrayList<TrackData> albums = db.getListSongNotSetKana(null);
                    for (TrackData t : albums) {
                        // Cancel is checked before each album; a failed album marks the run
                        // unsuccessful but the loop goes on to the next.
                        if (mCancelUpdate) break;
                        CdInfoObject.Result r = lookupAlbum("title", t.Album, "artist", t.Artist);
                        if (r == null) { success = false; continue; }
                        db.inputReleaseDateData(null, t.Album, t.Artist, r.titlenmk, r.released, "", "", r.kcd, false);
                        if (!r.artists.isEmpty()) db.inputArtistKanaTable(null, t.Artist, r.artists.get(0).namenmk, "", false);
                        // A song without an album artist is stored under its track artist.
                        storeSongKana(db, t.Album, t.Artist, t.AlbumArtist != null ? t.AlbumArtist : t.Artist, r);
                    }
                }
                // After a cancel nothing is broadcast, so a receiver that closes the dialog never
                // hears of this run.
                if (!mCancelUpdate) sendUpdateBroadcast(success, album);
            }
        }).start();
    }

    /** Stores the kana of the songs of an album the service knows by its kcd. */
    public void updateSongKanaFromServer(Activity activity, final CDJournalDB db, final AlbumItem album, ProgressDialog dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the album's stored kcd. Nothing is stored when the lookup fails, and no
                // broadcast is sent either way.
                CdInfoObject.Result r = lookupAlbum("kcd", album.mKcd);
                if (r != null) storeSongKana(db, album.mAlbumName, album.mArtistName, album.mArtistName, r);
            }
        }).start();
    }

    public void cancelUpdateCDJornalInfor() {
        mCancelUpdate = true;
    }

    private void storeSongKana(CDJournalDB db, String album, String artist, String albumArtist, CdInfoObject.Result r) {
        for (CdInfoObject.Song s : r.songs) {
            db.inputSongKanaByAlbumArtist(null, album, artist, albumArtist, s.songnmk, s.trackno, r.released, 0);
        }
    }

    /** The first result of an album lookup, or null when the service has none or fails. */
    private CdInfoObject.Result lookupAlbum(String... params) {
        HttpURLConnection con = null;
        try {
            con = open("album", params);
            // Recorded before the status check, so a non-200 answer is also kept as the latest
            // code.
            mStatusCode = String.valueOf(con.getResponseCode());
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            CdInfoObject info = new CdInfoObject(new JSONObject(read(con.getInputStream())));
            // Only the first result of the first data entry is used; an empty list at either level
            // counts as not found.
            if (info.data.isEmpty() || info.data.get(0).results.isEmpty()) return null;
            return info.data.get(0).results.get(0);
        } catch (Exception e) {
            Log.w(TAG, "lookup failed: " + e);
            return null;
        } finally {
            // Disconnects on every path, including the early null returns and exceptions.
            if (con != null) con.disconnect();
        }
    }

    private void sendUpdateBroadcast(boolean success, AlbumItem album) {
        Intent intent = new Intent("UPDATE_ALBUM_INFOR_BROADCAST");
        intent.putExtra("update_infor_success", success);
        if (album != null) intent.putExtra("AlbumItem", album);
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    private static HttpURLConnection open(String path, String... params) throws Exception {
        Uri.Builder b = Uri.parse(MyApplication.getAppContext().getString(R.string.cdjournal_url)).buildUpon().appendPath(path);
        // Parameters are read as pairs: a trailing name without a value is dropped, and a null
        // value is sent as an empty string. For example, ("title", "X", "artist", null) gives
        // title=X&artist=.
        for (int i = 0; i + 1 < params.length; i += 2) {
            b.appendQueryParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        HttpURLConnection con = (HttpURLConnection) new URL(b.build().toString()).openConnection();
        // Each of the two timeouts is 10 seconds.
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        return con;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // A read that returns -1 at the end of the stream ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
