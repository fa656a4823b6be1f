package com.evrenia.cdripper;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.wellavio.cdreco.R;
import jp.wellavio.cdreco.device.DeviceDrive;
import jp.wellavio.cdreco.device.Device;
import jp.wellavio.ioutils.MediaHeader;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.playlist.PlayListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The CD import screen waits behind the copyright notice, then reads the drive's disc into the library. */
@RunWith(RobolectricTestRunner.class)
public class CDRipperActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Depth-first search under dir for a file whose name starts with "01 " and ends with ext.
     * Subfolders are searched before the entry's own name is checked, and null comes back when
     * nothing matches or the folder cannot be listed.
     */
    private static File first(File dir, String ext) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            File inside = f.isDirectory() ? first(f, ext) : null;
            if (inside != null) return inside;
            if (f.getName().startsWith("01 ") && f.getName().endsWith(ext)) return f;
        }
        return null;
    }

    /** Imports the disc in the drive, shown in the import screen, at the sound quality set. */
    private static void importDisc(Device phone) throws Exception {
        // Polls for up to 20 × 500 ms, ten seconds, until the dialog about the missing disc
        // information shows.
        for (int i = 0; i < 20 && !phone.screen().contains("could not be got"); i++) phone.send("wait 500");
        phone.send("button OK"); // the disc information could not be got
        String screen = phone.screen();
        // Both tracks must be listed with default titles, since no disc information was found.
        assertTrue(screen, screen.contains("0:  1.Track 1") && screen.contains("1:  2.Track 2"));
        // the tracks imported before are not selected again by themselves
        if (screen.contains("all_selsect_button \"Select all\"")) phone.send("tap all_selsect_button");
        phone.send("tap btn_cdripper_import");
        phone.send("button OK"); // import without edited information
        phone.send("wait 5000");
        assertTrue(phone.screen(), phone.screen().contains("2 tracks were imported."));
        phone.send("button OK");
    }

    /** A new user's phone on the import screen, with a disc of two tracks in the folder inserted. */
    private Device phoneImportingADiscOfTwoTracks(File disc) throws Exception {
        // Writes 01.wav of one second and 02.wav of two seconds, so the tracks differ in length
        // and in tone.
        for (int i = 1; i <= 2; i++) wav(new File(disc, "0" + i + ".wav"), i);
        Device phone = new Device();
        phone.boot(false);
        phone.firstStart();
        for (String step : new String[]{"wait 1000",
                "tap home", "pick 3 leftList", "button positive", "disc insert " + disc}) {
            phone.send(step);
        }
        return phone;
    }

    @Test
    public void theDiscsTracksAreListedAndImportAsTaggedM4aAndFlac() throws Exception {
        File disc = folder.newFolder("disc");
        Device phone = phoneImportingADiscOfTwoTracks(disc);
        importDisc(phone);
        MyPreferences preferences = new MyPreferences(phone.top());
        // The second import of the same disc is then encoded as FLAC, giving an M4A and a FLAC
        // copy of each track.
        preferences.putBitrateSetting("1000000"); // FLAC, as the settings' sound quality
        phone.send("disc insert " + disc);
        importDisc(phone);

        // the imported tracks are in the library at once, and play
        for (String step : new String[]{"back", "wait 2000", "tap song_button", "wait 1000"}) phone.send(step);
        // Row 4 of the song list is track 2 of the FLAC import, with no artist known.
        assertTrue(phone.screen(), phone.screen().contains("4: <unknown> | Track 2 | ") && phone.screen().contains(" | 2. | FLAC"));
        phone.send("pick 4");
        String player = phone.screen();
        assertTrue(player, player.contains("> sound: started ") && player.contains("_Track 2.flac at "));
        File music = new File(preferences.GetMusicRootPath(), "cdreco");
        // The first track in each format must carry track number 1, its title, a total of 2 and a
        // length of one second, matching 01.wav.
        for (File f : new File[]{first(music, ".m4a"), first(music, ".flac")}) {
            assertEquals(f.getName(), 1, new MediaHeader().ReadMediaTrackNumber(f.getPath()));
            org.jaudiotagger.audio.AudioFile audio = org.jaudiotagger.audio.AudioFileIO.read(f);
            assertEquals("Track 1", audio.getTag().getFirst(org.jaudiotagger.tag.FieldKey.TITLE));
            assertEquals("2", audio.getTag().getFirst(org.jaudiotagger.tag.FieldKey.TRACK_TOTAL));
            assertEquals(1, audio.getAudioHeader().getTrackLength());
        }
    }

    @Test
    public void aDrivePluggedInAfterTheAppWasLeftStartsItAndTheImportListsTheDisc() throws Exception {
        File disc = folder.newFolder("disc");
        wav(new File(disc, "01.wav"), 1);
        Device phone = new Device();
        phone.boot(false);
        phone.firstStart();
        for (String step : new String[]{"relaunch", "wait 1000", "back"}) phone.send(step);
        // After the relaunch and back no activity is on top, so the inserted disc itself must
        // bring up the library.
        assertNull(phone.screen(), phone.top());
        phone.send("disc insert " + disc);
        assertEquals(PlayListActivity.class, phone.top().getClass());
        for (String step : new String[]{"tap home", "pick 3 leftList", "button positive"}) phone.send(step);
        for (int i = 0; i < 20 && !phone.screen().contains("could not be got"); i++) phone.send("wait 500");
        assertTrue(phone.screen(), phone.screen().contains("0:  1.Track 1 | "));
        for (String step : new String[]{"button OK", "back"}) phone.send(step); // the import's drive tasks end with it
    }

    @Test
    public void theImportGoesOnWhenTheScreenTurns() throws Exception {
        Device phone = phoneImportingADiscOfTwoTracks(folder.newFolder("disc"));
        for (int i = 0; i < 20 && !phone.screen().contains("could not be got"); i++) phone.send("wait 500");
        for (String step : new String[]{"button OK", "tap btn_cdripper_import"}) phone.send(step);
        // the import starts, and the phone is turned while it runs
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.send("rotate");
        // The import must finish and report both tracks after the activity was recreated.
        for (int i = 0; i < 20 && !phone.screen().contains("tracks were imported"); i++) phone.send("wait 500");
        assertTrue(phone.screen(), phone.screen().contains("2 tracks were imported."));
        for (String step : new String[]{"button OK", "back"}) phone.send(step); // the import's drive tasks end with it
    }

    /** A CD track of a second per number (44.1 kHz, 16-bit, stereo): a tone of 220 Hz times the number. */
    private static void wav(File file, int seconds) throws Exception {
        // Bytes of sample data: 44100 frames a second at 4 bytes each for two 16-bit channels. Two
        // seconds gives 352800 bytes, and the file is 44 bytes longer.
        int size = 44100 * 4 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte little-endian RIFF header: the RIFF size is the file length minus 8 (36 +
        // size), then a 16-byte fmt chunk for PCM format 1, 2 channels, 44100 Hz, byte rate
        // 176400, block align 4 and 16 bits, then the data chunk's length.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(size);
        for (int i = 0; i < 44100 * seconds; i++) {
            // Amplitude 8000 of the 32767 range, with the same sample written to left and right;
            // the tone is 220 Hz for track 1 and 440 Hz for track 2.
            short v = (short) (8000 * Math.sin(2 * Math.PI * 220 * seconds * i / 44100));
            b.putShort(v).putShort(v);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }

    @Test
    public void afterTheCopyrightNoticeItReportsThatNoDriveIsConnected() throws Exception {
        // Built directly with Robolectric and without Device, so no drive is attached.
        CDRipperActivity activity = Robolectric.buildActivity(CDRipperActivity.class).setup().get();
        TextView message = (TextView) activity.findViewById(R.id.tv_message);
        AlertDialog copyright = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_copyright), shadowOf(copyright).getMessage().toString());

        copyright.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String expected = activity.getString(R.string.prepare_wait_no_drive);
        // Polls the main looper for up to 400 × 50 ms, twenty seconds, until the message shows,
        // with a sleep between each idle.
        for (int i = 0; i < 400 && !expected.contentEquals(message.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.track_list).getVisibility());
        activity.finish();
    }
}
