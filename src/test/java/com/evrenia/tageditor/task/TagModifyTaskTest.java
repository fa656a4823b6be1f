/*
 * Robolectric test that builds a minimal FLAC file, tags it with jaudiotagger, and hands the tag
 * editor's task an album as loaded and as edited. It then reads the file back to check which tags
 * changed and which stayed.
 */
package com.evrenia.tageditor.task;

import android.os.Looper;

import com.evrenia.tageditor.source.LocalMusicSource;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tag editor's save: the edited album and track names are written into the music files, and
 * the tags the editor did not hand over (year, genre) stay.
 */
@RunWith(RobolectricTestRunner.class)
public class TagModifyTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A silent FLAC file: the marker, a STREAMINFO block of 44.1 kHz 16-bit stereo, padding. */
    private File flac(String name) throws Exception {
        // 1070 bytes: the marker, a 4-byte header for the 34-byte STREAMINFO block (type 0, not
        // last), its body, then the last block's header and 1024 zero bytes of padding.
        ByteBuffer b = ByteBuffer.allocate(4 + 4 + 34 + 4 + 1024);
        b.put("fLaC".getBytes("US-ASCII"));
        b.putInt(34);
        // Minimum and maximum block size are both 4096, and six zero bytes leave the frame sizes
        // unknown.
        b.putShort((short) 4096).putShort((short) 4096).put(new byte[6]);
        // Packed big-endian: 20 bits of sample rate 44100, 3 bits of channels minus one (1, so
        // stereo), 5 bits of bits per sample minus one (15, so 16), and 36 bits of total samples
        // left at 0.
        b.putLong((44100L << 44) | (1L << 41) | (15L << 36));
        b.put(new byte[16]);
        // 0x81 sets the last-block flag on type 1 (padding), with a length of 1024.
        b.putInt(0x81000000 | 1024);
        File f = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    @Test
    public void editedNamesAreWrittenAndOtherTagsKept() throws Exception {
        LocalMusicSource source = new LocalMusicSource(RuntimeEnvironment.getApplication());
        LocalMusicSource.AlbumListData loaded = source.new AlbumListData(1, "Old", "", "Ao");
        loaded.mTrackList = new ArrayList<>();
        LocalMusicSource.MusicListData track = source.new MusicListData();
        track.Path = flac("01.flac").getPath();
        org.jaudiotagger.audio.AudioFile before = AudioFileIO.read(new File(track.Path));
        Tag tagged = before.getTagOrCreateAndSetDefault();
        tagged.setField(FieldKey.YEAR, "2019");
        tagged.setField(FieldKey.GENRE, "Pop");
        // Year and genre are committed before the edit, so their survival can be checked
        // afterwards.
        before.commit();
        track.Title = "One";
        track.Artist = "Ao";
        track.Track = 1;
        loaded.mTrackList.add(track);
        // Cloned before the edits, so the task receives the loaded and the edited album as
        // separate objects.
        LocalMusicSource.AlbumListData edited = loaded.clone();
        edited.mAlbum = "New";
        edited.mArtist = "Ao Band";
        edited.mTrackList.get(0).Title = "Uno";

        final boolean[] finished = {false};
        new TagModifyTask(new ArrayList<>(), RuntimeEnvironment.getApplication(), loaded, edited,
                () -> finished[0] = true, null, "Ao").execute().get();
        // get() waits for the task. Idling the main looper then runs what it posted there before
        // the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(finished[0]);
        Tag tag = AudioFileIO.read(new File(track.Path)).getTag();
        assertEquals("New", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Ao Band", tag.getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals("Uno", tag.getFirst(FieldKey.TITLE));
        assertEquals("1", tag.getFirst(FieldKey.TRACK));
        assertEquals("2019", tag.getFirst(FieldKey.YEAR));
        assertEquals("Pop", tag.getFirst(FieldKey.GENRE));
    }
}
