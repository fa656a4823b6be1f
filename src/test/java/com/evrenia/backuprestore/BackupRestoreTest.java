package com.evrenia.backuprestore;

import com.evrenia.cdreco.MyPreferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import jp.wellavio.cdreco.device.Device;
import jp.wellavio.cdreco.device.DeviceDrive;
import jp.wellavio.cdreco.device.DeviceStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The backup: the library goes onto a blank DVD as an image of its files, or onto a USB memory, and a restore reads it back. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void until(Device phone, String text) throws Exception {
        for (int i = 0; i < 30 && !phone.screen().contains(text); i++) phone.send("wait 500");
        assertTrue(phone.screen(), phone.screen().contains(text));
    }

    /** Backs the library in music up onto a blank DVD, restores that disc over it, and gives the restored music folder. */
    private File restoredFromTheBackupDisc(File music) throws Exception {
        File image = new File(folder.getRoot(), "dvd.iso");
        Device phone = new Device();
        phone.boot(false, music);
        phone.firstStart();
        for (String step : new String[]{"wait 1000",
                "disc insert blank dvd " + image, "tap home", "pick 5 leftList", "tap dvd_button", "wait 1000", "tap btn_start_backup"}) {
            phone.send(step);
        }
        until(phone, "Start writing to the disc?");
        phone.send("button OK");
        until(phone, "The backup is complete: 1 discs were written.");

        phone.send("disc insert " + image);
        for (String step : new String[]{"button OK", "tap home", "pick 6 leftList", "tap dvd_button", "wait 1000",
                "tap restore_start_button", "button Yes", "button Erase and restore"}) {
            phone.send(step);
        }
        until(phone, "The restore is complete.");
        return new File(new MyPreferences(phone.top()).GetMusicRootPath(), "cdreco");
    }

    @Test
    public void theBackupDiscRestoresTheLibrary() throws Exception {
        File restored = restoredFromTheBackupDisc(new File(getClass().getResource("/music").toURI()));
        String[] albums = restored.list();
        java.util.Arrays.sort(albums);
        assertEquals("[RS000000_Colours, RS000000_Seasons]", java.util.Arrays.toString(albums));
        assertTrue(new File(restored, "RS000000_Colours/01 Ao_Colours_Blue.flac").isFile());
    }

    /** A music folder that holds the tests' albums the given number of times, each copy in a folder of its own. */
    private File copiesOfTheMusic(int copies) throws Exception {
        File music = folder.newFolder("music");
        File albums = new File(getClass().getResource("/music/Music/cdreco").toURI());
        for (int copy = 0; copy < copies; copy++) {
            for (File album : albums.listFiles()) {
                File copied = new File(music, "Music/cdreco/" + album.getName() + copy);
                copied.mkdirs();
                for (File track : album.listFiles()) Files.copy(track.toPath(), new File(copied, track.getName()).toPath());
            }
        }
        return music;
    }

    private static int tracks(File restored) {
        int tracks = 0;
        for (File album : restored.listFiles()) tracks += album.list((dir, name) -> !name.startsWith(".")).length;
        return tracks;
    }

    /** 24 tracks put more files on the disc than the first sector of its directory lists. */
    @Test
    public void aLibraryOfManyTracksComesBackWholeFromTheDisc() throws Exception {
        assertEquals(24, tracks(restoredFromTheBackupDisc(copiesOfTheMusic(6))));
    }

    /** The USB memory's backup of the phone's library, from the library. */
    private static final String[] USB_BACKUP = {"tap home", "pick 5 leftList", "tap usb_button", "wait 2000", "tap btn_start_backup", "button Yes"};
    /** The restore of the USB memory's backup over the library, from the backup's end. */
    private static final String[] USB_RESTORE = {"back", "tap home", "pick 6 leftList", "tap usb_button", "wait 2000",
            "tap btn_start_backup", "button Erase and restore"};

    /** A new user's phone with the music and a USB memory plugged in, its library backed up onto the memory. */
    private Device backedUpPhone(File music) throws Exception {
        DeviceStorage.mount(false, folder.newFolder("usb"));
        Device phone = new Device();
        phone.boot(false, music);
        phone.firstStart();
        DeviceDrive.plugMemory();
        phone.send("wait 1000");
        for (String step : USB_BACKUP) phone.send(step);
        until(phone, "The backup is complete.");
        return phone;
    }

    @After
    public void unplugTheUsbMemory() {
        DeviceStorage.mount(false, null);
    }

    @Test
    public void theUsbMemorysBackupRestoresTheLibrary() throws Exception {
        Device phone = backedUpPhone(new File(getClass().getResource("/music").toURI()));
        for (String step : USB_RESTORE) phone.send(step);
        until(phone, "The restore is complete.");
        for (String step : new String[]{"back", "wait 3000"}) phone.send(step);
        assertTrue(phone.screen(), phone.screen().contains("Ao | 1 albums, 2 tracks") && phone.screen().contains("Kiiro | 1 albums, 2 tracks"));
        assertTrue(new File(new MyPreferences(phone.top()).GetMusicRootPath(), "cdreco/RS000000_Colours/01 Ao_Colours_Blue.flac").isFile());
    }

    @Test
    public void aDifferentialBackupWithoutADeletedTrackRestoresTheRest() throws Exception {
        Device phone = backedUpPhone(new File(getClass().getResource("/music").toURI()));
        for (String step : new String[]{"back", "wait 1000", "tap song_button", "tap list_menu_button 1", "popup Delete from this device",
                "button OK", "wait 2000"}) {
            phone.send(step);
        }
        for (String step : USB_BACKUP) phone.send(step);
        until(phone, "The backup is complete.");
        for (String step : USB_RESTORE) phone.send(step);
        until(phone, "The restore is complete.");
        for (String step : new String[]{"back", "wait 3000"}) phone.send(step);
        String songs = phone.screen();
        assertTrue(songs, songs.contains("1: Ao | Green | Colours | 2. | FLAC") && songs.contains("4: Kiiro | Summer") && !songs.contains("Blue"));
        for (String step : new String[]{"pick 1", "wait 1000"}) phone.send(step);
        assertTrue(phone.screen(), phone.screen().contains("> sound: started ") && phone.screen().contains("RS000000_Colours/02 Ao_Colours_Green.flac at "));
    }

    /** Three copies of a song have the same metadata key, and each copy keeps a key of its own on the memory. */
    @Test
    public void threeCopiesOfEachSongComeBackFromTheUsbMemory() throws Exception {
        Device phone = backedUpPhone(copiesOfTheMusic(3));
        for (String step : USB_RESTORE) phone.send(step);
        until(phone, "The restore is complete.");
        assertEquals(12, tracks(new File(new MyPreferences(phone.top()).GetMusicRootPath(), "cdreco")));
    }
}
