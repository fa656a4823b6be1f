/*
 * Boots a phone with the test music folder, then checks the artist list, one artist's songs, and
 * that playback moves on to the next song when one ends.
 */
package com.evrenia.network;

import com.evrenia.player.AudioPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.wellavio.cdreco.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The library: music given to the device is listed by artist, album and song, and plays. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void musicGivenToTheDeviceEntersTheLibraryAndPlays() throws Exception {
        Device phone = new Device();
        phone.boot(false, new File(getClass().getResource("/music").toURI()));
        phone.firstStart();
        phone.send("wait 2000");
        String library = phone.screen();
        assertTrue(library, library.contains("Ao | 1 albums, 2 tracks") && library.contains("Kiiro | 1 albums, 2 tracks"));

        phone.send("pick 1");
        // Picking row 1 of the library lists songs, where row 1 is Blue by Ao on Colours; picking
        // that row opens the player.
        assertTrue(phone.screen().contains("1: Blue | Colours | Ao | 1. | FLAC"));
        phone.send("pick 1");
        assertEquals(AudioPlayerActivity.class, phone.top().getClass());
        phone.send("back");
        phone.send("wait 2500");
        String player = phone.screen();
        // The seekbar shows the position over a 6000 ms track, and a position past zero shows that
        // playback is running.
        java.util.regex.Matcher at = java.util.regex.Pattern.compile("seekbar (\\d+)/6000").matcher(player);
        assertTrue(player, player.contains("track_title \"Blue\"") && at.find() && Integer.parseInt(at.group(1)) > 0);
        // the song plays for its length, then the next one
        phone.send("wait " + (6000 - Integer.parseInt(at.group(1)) + 1000));
        assertTrue(phone.screen().contains("track_title \"Green\""));
    }
}
