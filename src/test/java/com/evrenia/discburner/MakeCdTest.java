/*
 * Burns the write list to a blank CD image on a simulated phone, then compares each burned track
 * with its source FLAC decoded by ffmpeg, sample for sample. The phone boots with the test
 * resource music folder, adds all tracks of the first album to the write list and starts the burn.
 * The cue sheet written beside the image then gives where each track begins.
 */
package com.evrenia.discburner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wellavio.cdreco.device.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Making a CD: the write list's tracks are burned to a blank CD, each from its cue sheet start. */
@RunWith(RobolectricTestRunner.class)
public class MakeCdTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A music file's samples as Debian's ffmpeg decodes them. */
    private static byte[] pcm(File music) throws Exception {
        // Decodes to raw signed 16-bit little-endian PCM on stdout, the same layout as CD audio
        // sectors, so bytes compare directly; a non-zero exit fails the test.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", music.getPath(), "-f", "s16le", "-").start();
        byte[] samples = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return samples;
    }

    @Test
    public void theWriteListIsBurnedAtTheCueSheetsStarts() throws Exception {
        File music = new File(getClass().getResource("/music").toURI());
        File image = new File(folder.getRoot(), "cd.bin");
        Device phone = new Device();
        phone.boot(false, music);
        phone.firstStart();
        for (String step : new String[]{"wait 1000",
                "disc insert blank cd " + image, "tap home", "pick 4 leftList", "menu Add tracks", "pick 0",
                "tap list_track_all_add_button 0", "back", "back", "tap button_burn"}) {
            phone.send(step);
        }
        // the drive is looked for on the network too, for three seconds
        for (int i = 0; i < 20 && !phone.screen().contains("Start writing to the disc?"); i++) phone.send("wait 500");
        phone.send("button OK");
        for (int i = 0; i < 20 && !phone.screen().contains("The disc was written."); i++) phone.send("wait 500");
        assertTrue(phone.screen(), phone.screen().contains("The disc was written."));

        List<Long> starts = new ArrayList<>();
        Matcher m = Pattern.compile("INDEX 01 (\\d+):(\\d+):(\\d+)").matcher(new String(Files.readAllBytes(new File(image + ".cue").toPath())));
        while (m.find()) starts.add(((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 75 + Long.parseLong(m.group(3))) * 2352);
        assertEquals(2, starts.size());
        try (RandomAccessFile disc = new RandomAccessFile(image, "r")) {
            for (int i = 0; i < 2; i++) {
                // Only as many bytes as the decoded track holds are read back, so anything burned
                // after a track's samples is not compared.
                byte[] track = pcm(new File(music, "Music/cdreco/Colours/0" + (i + 1) + ".flac"));
                byte[] burned = new byte[track.length];
                disc.seek(starts.get(i));
                disc.readFully(burned);
                assertArrayEquals(track, burned);
            }
        }
    }
}
