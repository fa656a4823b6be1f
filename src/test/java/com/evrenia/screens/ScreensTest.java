/*
 * Robolectric smoke tests that open screens on a booted phone holding the test music, drive them
 * by scripted steps, and check the top activity's class and the screen dump. Each test starts from
 * its own fresh phone built by phone().
 */
package com.evrenia.screens;

import com.evrenia.lyrics.ViewLyricsActivity;
import com.evrenia.player.AudioPlayerActivity;
import com.evrenia.tageditor.TagEditorActivity;
import com.evrenia.userq4.UserQActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.wellavio.cdreco.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Screens that once threw as they opened or as a control was used: each opens and does its job. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** A new user's phone with the tests' music, at the library. */
    private Device phone() throws Exception {
        Device phone = new Device();
        phone.boot(false, new File(getClass().getResource("/music").toURI()));
        phone.firstStart();
        phone.send("wait 1500");
        return phone;
    }

    @Test
    public void sharingLyricsNearbyOpensTheRoomPad() throws Exception {
        Device phone = phone();
        phone.send("tap home");
        phone.send("pick 10 leftList");
        assertEquals(ViewLyricsActivity.class, phone.top().getClass());
        assertTrue(phone.screen(), phone.screen().contains("button_receive_layout (RelativeLayout)"));
    }

    @Test
    public void anAlbumsReleaseDateIsOfferedInItsEdit() throws Exception {
        Device phone = phone();
        for (String step : new String[]{"pick 0", "tap list_track_all_add_button 0", "tap button_album_edit"}) phone.send(step);
        assertEquals(TagEditorActivity.class, phone.top().getClass());
        String edit = phone.screen();
        assertTrue(edit, edit.contains("dialog_album_edit \"Colours\"") && edit.contains("sp_dialog_year") && edit.contains("sp_dialog_day"));
    }

    @Test
    public void theQuestionnairesPagesFollowEachOther() throws Exception {
        Device phone = phone();
        for (String step : new String[]{"start com.evrenia.userq1.UserQActivity1", "tap UserQ1_Next_button", "tap UserQ2_Next_button",
                "tap UserQ3_Next_button"}) {
            phone.send(step);
        }
        // Three Next taps must step from page 1 through pages 2 and 3 to page 4.
        assertEquals(UserQActivity4.class, phone.top().getClass());
        assertTrue(phone.screen(), phone.screen().contains("userq4_prefecture_spinner"));
    }

    @Test
    public void theNotificationOpensThePlayerOnThePlayingSong() throws Exception {
        Device phone = phone();
        // Starts a song and backs out, so the library is on top with the notification line in its
        // dump.
        for (String step : new String[]{"pick 1", "pick 1", "back", "back"}) phone.send(step);
        String library = phone.screen();
        // Takes the text after the "> notification: " marker up to the first " | ", so ">
        // notification: Blue | Ao" yields "Blue". The split argument is a regex, which is why the
        // bar is escaped.
        String playing = library.substring(library.indexOf("> notification: ") + "> notification: ".length()).split(" \\| ")[0];
        for (String step : new String[]{"notify", "wait 1000"}) phone.send(step);
        assertEquals(AudioPlayerActivity.class, phone.top().getClass());
        // The captured title goes into the failure message, so a mismatch shows both it and the
        // player's dump.
        assertTrue(playing + "\n" + phone.screen(), phone.screen().contains("track_title \"" + playing + "\""));
    }
}
