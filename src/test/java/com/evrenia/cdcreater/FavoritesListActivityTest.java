/*
 * Checks that choosing a saved favorites list on its screen copies it into the write list and
 * closes the screen. The favorites database first gets a list "Mix" of one real file and one path
 * never created, and the write list gets an unrelated track; after the click the write list is
 * reopened to see what replaced it.
 */
package com.evrenia.cdcreater;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.evrenia.cdcreater.sql.CDCreaterSQLiteOpenHelper;
import com.evrenia.cdcreater.sql.FavoritesSQLiteOpenHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import jp.wellavio.cdreco.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calling up a saved favorites list makes it the CD's write list. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesListActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedFavoriteBecomesTheWriteListWithoutMissingFiles() throws Exception {
        // Only kept exists on disk; gone names a file in the same folder that is never created, so
        // the copy has to drop it.
        String kept = folder.newFile("a.m4a").getPath();
        String gone = folder.getRoot() + "/gone.m4a";
        FavoritesSQLiteOpenHelper favorites = new FavoritesSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = favorites.getWritableDatabase();
        favorites.addFavorites(db, "Mix", new ArrayList<>(Arrays.asList(kept, gone)));
        db.close();
        CDCreaterSQLiteOpenHelper writeList = new CDCreaterSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        db = writeList.getWritableDatabase();
        // A prior entry that the pick must replace, so the one-track count below also shows the
        // old list was cleared.
        writeList.addTrack(db, "Old", "Old", "Old", "/old.m4a", 1000);
        db.close();

        FavoritesListActivity activity = Robolectric.setupActivity(FavoritesListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list_favorites);
        assertEquals("Mix", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // Runs the main looper's queued work so the click's effects land before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        db = writeList.getWritableDatabase();
        ArrayList<CDCreaterSQLiteOpenHelper.WriteListData> tracks = writeList.cursorWriteTrack(db);
        assertEquals(1, tracks.size());
        assertEquals(kept, tracks.get(0).Path);
        // The title comes from the file name, since the stored favorite holds only a path.
        assertEquals("a.m4a", tracks.get(0).Title);
        assertEquals("Mix", writeList.getName(db));
        db.close();
    }
}
