/*
 * Robolectric tests of the NAS job against a local SMB service. withTheNas walks a new phone
 * through finding the NAS, a refused and then an accepted login, and saving it, then backs out to
 * the library. The tests also write straight into Nas.share() to set up or check what sits on the
 * NAS. The first test's album folder is left there for the second test to remove.
 */
package com.evrenia.samba;

import com.evrenia.security.NasEncryptedWrapper;
import com.evrenia.setting.BoxAccountSettingActivity;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.wellavio.cdreco.device.Device;
import jp.wellavio.cdreco.services.Nas;
import jp.wellavio.cdreco.services.Services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The NAS job against smbd on this machine: found, logged in, a track uploaded, streamed, downloaded. */
@RunWith(RobolectricTestRunner.class)
public class NasTest {
    @BeforeClass
    public static void start() {
        Services.startAll();
    }

    @AfterClass
    public static void stop() {
        Services.stopAll();
    }

    private static void send(Device phone, String... steps) throws Exception {
        for (String step : steps) phone.send(step);
    }

    /** A new user's phone holding the music of a folder (or none), with the NAS found, logged in and saved. */
    private static Device withTheNas(File music) throws Exception {
        Device phone = new Device();
        phone.boot(false, music);
        phone.firstStart();
        send(phone, "wait 1500",
                "tap home", "pick 12 leftList", "pick 9", "wait 12000");
        // a search still running from an earlier test holds the finder's port for up to ten seconds
        if (!phone.screen().contains("NAS-HERE")) send(phone, "back", "pick 9", "wait 12000");
        // The listed NAS must be the one on the loopback address.
        assertTrue(phone.screen(), phone.screen().contains("NAS-HERE (127.0.0.1)"));

        // The wrong password comes first: the account settings screen must not open. The right
        // password is then tried from the same list.
        send(phone, "pick 0", "type userid_edit nas", "type password_edit wrong", "button OK", "wait 1500");
        assertFalse(phone.screen(), phone.top() instanceof BoxAccountSettingActivity);
        send(phone, "pick 0", "type userid_edit nas", "type password_edit nas-pass", "button OK", "wait 1500");
        assertTrue(phone.screen(), phone.screen().contains("boxroot_edittext \"/contents\""));

        send(phone, "tap login_button", "button OK", "wait 2000");
        // the settings restart themselves with the NAS set: back to the library
        for (int i = 0; i < 4 && !(phone.top() instanceof com.evrenia.playlist.PlayListActivity); i++) send(phone, "back", "wait 500");
        return phone;
    }

    @Test
    public void anAlbumAlreadyOnTheNasReachesTheLibraryAndPlays() throws Exception {
        File album = new File(Nas.share(), "cdreco/0FEFD3A2_Colours_Ao_BO");
        FileUtils.copyFile(new File(getClass().getResource("/nas/0FEFD3A2_Colours_Ao_BO/cdreco.recoInfo").toURI()), new File(album, "cdreco.recoInfo"));
        FileUtils.copyFile(new File(getClass().getResource("/music/Music/cdreco/Colours/01.flac").toURI()), new File(album, "01 Ao_Colours_Blue.flac"));
        // beside it, an album whose info file holds no album
        File broken = new File(Nas.share(), "cdreco/00000000_Broken_BO");
        broken.mkdirs();
        // The info file is written with the encryption helper but holds text that is no album. The
        // count of 1 album below shows it adds nothing to the library.
        NasEncryptedWrapper.nasWriteEncryptionForFilePass("not an album".getBytes(), new File(broken, "cdreco.recoInfo").getPath());
        try {
            Device phone = withTheNas(null);
            send(phone, "wait 8000", "tap artist_button");
            assertTrue(phone.screen(), phone.screen().contains("Ao | 1 albums, 1 tracks"));
            send(phone, "pick 1", "pick 1");
            // Playback goes over the service's HTTP port, with the share path form-encoded: '/' as
            // %2F and the space as '+'.
            assertTrue(phone.screen(), phone.screen().contains("sound: started http://127.0.0.1:8000/cdreco%2F0FEFD3A2_Colours_Ao_BO%2F01+Ao_Colours_Blue.flac"));
        } finally {
            // Only the broken folder is removed. The real album stays, and the next test deletes
            // it first.
            FileUtils.deleteDirectory(broken);
        }
    }

    @Test
    public void aTrackGoesToTheNasPlaysFromItAndComesBack() throws Exception {
        File album = new File(Nas.share(), "cdreco/0FEFD3A2_Colours_Ao_BO");
        // Starts with no album on the NAS, so the upload has to create the folder.
        if (album.exists()) FileUtils.deleteDirectory(album);
        Device phone = withTheNas(new File(getClass().getResource("/music").toURI()));
        send(phone, "pick 1", "tap list_menu_button 1",
                "popup Upload to the NAS", "button OK", "button OK", "wait 6000");
        assertTrue(phone.screen(), phone.screen().contains("1 tracks were transferred."));
        // The upload is checked on the share itself, not only by the message.
        assertTrue(new File(album, "01 Ao_Colours_Blue.flac").isFile());

        send(phone, "button OK", "tap list_menu_button 1", "popup Delete from this device", "button OK", "wait 3000", "pick 1");
        // With the local copy deleted, picking the track must stream it from the NAS URL.
        assertTrue(phone.screen(), phone.screen().contains("sound: started http://127.0.0.1:8000/cdreco%2F0FEFD3A2_Colours_Ao_BO%2F01+Ao_Colours_Blue.flac"));

        send(phone, "back", "back", "tap list_menu_button 1", "popup Download from the NAS", "button OK", "wait 4000");
        assertTrue(phone.screen(), phone.screen().contains("Download complete"));
        send(phone, "button OK", "tap list_menu_button 1");
        // Being offered "Delete from this device" again shows that the download restored a local
        // copy.
        assertTrue(phone.screen(), phone.screen().contains("[popup Delete from this device]"));
    }
}
