/*
 * Robolectric test that creates a search card in the database and opens its edit activity with the
 * card's id and name. It then pushes two batches of songs through the activity's back stack
 * controller and reads the card's songs back from the database.
 */
package com.evrenia.searchcard;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.evrenia.cdcreater.data.TrackData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import jp.wellavio.cdreco.device.DeviceMedia;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Editing a my-list card: picked songs, less the one taken back, are appended on OK. */
@RunWith(RobolectricTestRunner.class)
public class SearchCardEditActivityTest {

    private static TrackData track(String title) {
        TrackData t = new TrackData();
        t.Title = title;
        t.Album = "Blue";
        t.Artist = "Ao";
        return t;
    }

    @Test
    public void pickedSongsLessTheUndoneAreAppendedToTheCard() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceMedia.install();
        SearchCardDBManager cards = new SearchCardDBManager(RuntimeEnvironment.getApplication());
        int id = (int) cards.addSearchingCard(new SearchingCard("Drive", "2026/12/17"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchCardEditActivity.class)
                .putExtra("SEARCHCARD_ID", id).putExtra("SEARCHCARD_NAME", "Drive");
        ActivityController<SearchCardEditActivity> controller = Robolectric.buildActivity(SearchCardEditActivity.class, intent).setup();
        SearchCardEditActivity activity = controller.get();

        shadowOf(activity).clickMenuItem(1);
        // Runs the work posted by the menu click before any command is inserted.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getBackStackControler().insertCommand(Arrays.asList(track("One"), track("Two")), AddSongFragment.FragmentType.track);
        // Inserted as a separate command so that it can be taken back on its own, leaving One and
        // Two.
        activity.getBackStackControler().insertCommand(Arrays.asList(track("Three")), AddSongFragment.FragmentType.track);
        shadowOf(activity).clickMenuItem(2);
        shadowOf(activity).clickMenuItem(3);
        // Runs the work posted by the last menu clicks before the database is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<SongCard> songs = cards.getListSongCardBySearchCardId(id);
        // Exactly two songs in insertion order, with Three absent.
        assertEquals(2, songs.size());
        assertEquals("One", songs.get(0).getTitle());
        assertEquals("Two", songs.get(1).getTitle());
    }
}
