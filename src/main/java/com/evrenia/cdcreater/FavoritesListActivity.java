/*
 * Lists favorites from FavoritesSQLiteOpenHelper in a plain ListView and keeps their holders in
 * mFavorites, so that a row's position gives that favorite's id and name. Each database use opens
 * a helper, gets a writable database and closes it in the same method. Loading reads the
 * favorite's paths first, then empties the write list in CDCreaterSQLiteOpenHelper track by track.
 * It then adds each existing file with its MediaMetadataRetriever tags, and finally sets the
 * list's name.
 */
package com.evrenia.cdcreater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrenia.cdcreater.sql.CDCreaterSQLiteOpenHelper;
import com.evrenia.cdcreater.sql.FavoritesSQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

import jp.wellavio.cdreco.R;

/**
 * The saved favorites lists of the CD creator, newest first. Tapping one makes it the write list
 * (the tracks whose files still exist, under the favorite's name) and returns to the creator,
 * which reloads the list on resume; a long tap offers to delete it.
 */
public class FavoritesListActivity extends Activity {

    private ListView mListView;
    /**
     * Kept in the same order as the adapter's names, so a row position indexes it directly;
     * updateList replaces it each time it runs.
     */
    private ArrayList<FavoritesSQLiteOpenHelper.FavoritesDataHolder> mFavorites = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_favolite_list);
        mListView = new ListView(this);
        mListView.setId(R.id.list_favorites);
        setContentView(mListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The write list is replaced on the main thread before the activity finishes.
                load(mFavorites.get(position));
                finish();
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(FavoritesListActivity.this)
                        .setTitle(mFavorites.get(position).name)
                        .setMessage(R.string.alert_msg_favolite_delete)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                FavoritesSQLiteOpenHelper helper = new FavoritesSQLiteOpenHelper(FavoritesListActivity.this);
                                SQLiteDatabase db = helper.getWritableDatabase();
                                // position was captured when the dialog opened; the list is
                                // reloaded right after the delete, so indexes stay in step.
                                helper.removeFavorites(db, mFavorites.get(position).id);
                                db.close();
                                updateList();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                // Returning true consumes the long press, so no tap is handled after it.
                return true;
            }
        });
        updateList();
    }

    private void updateList() {
        FavoritesSQLiteOpenHelper helper = new FavoritesSQLiteOpenHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The rows come in the order cursorFavoritesName returns them.
        mFavorites = helper.cursorFavoritesName(db);
        db.close();
        ArrayList<String> names = new ArrayList<>();
        for (FavoritesSQLiteOpenHelper.FavoritesDataHolder holder : mFavorites) {
            names.add(holder.name);
        }
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /** Replaces the write list with the favorite's tracks. */
    private void load(FavoritesSQLiteOpenHelper.FavoritesDataHolder favorite) {
        FavoritesSQLiteOpenHelper favorites = new FavoritesSQLiteOpenHelper(this);
        SQLiteDatabase favoritesDb = favorites.getWritableDatabase();
        // The favorites database is closed before the write list's database is opened.
        ArrayList<String> paths = favorites.cursorPathList(favoritesDb, favorite.id);
        favoritesDb.close();

        CDCreaterSQLiteOpenHelper writeList = new CDCreaterSQLiteOpenHelper(this);
        SQLiteDatabase db = writeList.getWritableDatabase();
        // Every existing write track is removed first, so the favorite replaces the list instead
        // of adding to it.
        for (CDCreaterSQLiteOpenHelper.WriteListData data : writeList.cursorWriteTrack(db)) {
            writeList.removeTrack(db, data.id);
        }
        for (String path : paths) {
            // Files that no longer exist are skipped, so the loaded list can be shorter than the
            // favorite.
            if (!new File(path).exists()) continue;
            String album = null, artist = null, title = null, duration = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // If this throws a RuntimeException, all four values stay null and the defaults
                // below are used.
                retriever.setDataSource(path);
                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } catch (RuntimeException e) {
                // unreadable tags: the file name stands for the title
            } finally {
                // The retriever is released in every case, and any error from release itself is
                // ignored.
                try { retriever.release(); } catch (Exception e) { }
            }
            // A missing album or artist becomes "", a missing title becomes the file name (a file
            // song.mp3 is titled "song.mp3"), and a missing duration becomes 0.
            writeList.addTrack(db, album != null ? album : "", artist != null ? artist : "",
                    title != null ? title : new File(path).getName(), path, duration != null ? Integer.parseInt(duration) : 0);
        }
        // The name is set after all the tracks have been added.
        writeList.setName(db, favorite.name);
        db.close();
    }
}
