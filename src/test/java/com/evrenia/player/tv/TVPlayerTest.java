/*
 * Robolectric tests that boot a Device as a TV, drive it with scripted text steps through send,
 * and assert on the text dump from screen() and on the class of the top activity. Both album tests
 * share one setup script in albums(), so a change in the first-start flow breaks them together.
 */
package com.evrenia.player.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.wellavio.cdreco.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The TV: its first start lists the music, and an album's card plays with the controls shown. */
@RunWith(RobolectricTestRunner.class)
public class TVPlayerTest {
    /** A new TV's first start, then the albums' row. */
    private static Device albums() throws Exception {
        Device tv = new Device();
        tv.boot(true, new File(TVPlayerTest.class.getResource("/music").toURI()));
        for (String step : new String[]{"pick 0", "pick 0", "button Skip", "pick 0", "wait 2000", "key up", "key up", "wait 1000"}) {
            tv.send(step);
        }
        tv.send("key right");
        return tv;
    }

    @Test
    public void anAlbumPlaysFromItsCard() throws Exception {
        Device tv = albums();
        String albums = tv.screen();
        // Both album titles from the test music must appear as card titles before any card is
        // opened.
        assertTrue(albums, albums.contains("title_text \"Colours\"") && albums.contains("title_text \"Seasons\""));

        tv.send("key center");
        tv.send("key center");
        tv.send("wait 1000");
        // Compares exact classes, so a subclass of the player activity would fail this check.
        assertEquals(SimpleMusicPlaybackActivity.class, tv.top().getClass());
        String player = tv.screen();
        assertTrue(player, player.contains("lb_details_description_title \"Blue\"")
                && player.contains("mediaItemName \"Blue / Colours / Ao\"")
                && player.contains("playing (MediaNowPlayingView)")
                && player.contains("total_time \"0:06\""));
    }

    /** Turning the screen re-creates a page as it was: the empty library's page, the menu's notice page. */
    @Test
    public void aTurnedScreenKeepsItsPage() throws Exception {
        Device tv = new Device();
        // Booting with no music folder is what leaves the library on its "No album" page.
        tv.boot(true, null);
        for (String step : new String[]{"pick 0", "pick 0", "button Skip", "pick 0", "wait 2000", "key up", "key up", "key up", "wait 1000", "rotate"}) {
            tv.send(step);
        }
        assertTrue(tv.screen(), tv.screen().contains("\"No album\" (TextView)") && tv.screen().contains("title_text \"アーティスト\""));

        tv.send("start com.evrenia.tv.view.TVMenuActivity menu=21");
        // The notice page is started directly with its extra and then rotated, to check that the
        // re-created page still shows that extra's content.
        tv.send("rotate");
        assertTrue(tv.screen(), tv.screen().contains("tv_title \"Notice\"") && tv.screen().contains("tv_description \"Point the camera"));
    }

    @Test
    public void theMediaKeyNextPlaysTheAlbumsNextSong() throws Exception {
        Device tv = albums();
        for (String step : new String[]{"key center", "key center", "wait 1000", "media next", "wait 1000"}) {
            tv.send(step);
        }
        String player = tv.screen();
        // The next song is checked twice: by the file the sound layer started and by the title now
        // shown.
        assertTrue(player, player.contains("sound: started file:") && player.contains("Colours/02.flac")
                && player.contains("lb_details_description_title \"Green\""));
    }
}
