package jp.wellavio.cdreco.device;

import android.content.ContentValues;
import android.media.MediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the stand-in device's media framework reads from a music file: its tags and length, as the
 * media scanner, MediaMetadataRetriever and MediaPlayer report them (jaudiotagger reads them).
 */
public final class DeviceTags {
    static {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    private DeviceTags() {
    }

    private static AudioFile open(File file) {
        try {
            return AudioFileIO.read(file);
        } catch (Exception | NoClassDefFoundError e) {
            return null;
        }
    }

    /** The length in milliseconds, or -1 when the file is no music the device can read. */
    public static long duration(File file) {
        AudioFile f = open(file);
        return f == null ? -1 : Math.round(f.getAudioHeader().getPreciseTrackLength() * 1000);
    }

    private static String first(Tag tag, FieldKey key) {
        try {
            String s = tag == null ? null : tag.getFirst(key);
            return s == null || s.isEmpty() ? null : s;
        } catch (Exception e) {
            return null;
        }
    }

    private static int number(String s) {
        if (s == null) return 0;
        try {
            return Integer.parseInt(s.split("/")[0].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Puts the media store's columns of a music file's tags into a row. */
    public static void read(File file, ContentValues row) {
        AudioFile f = open(file);
        if (f == null) return;
        Tag tag = f.getTag();
        String title = first(tag, FieldKey.TITLE);
        if (title != null) row.put("title", title);
        row.put("artist", first(tag, FieldKey.ARTIST));
        row.put("album", first(tag, FieldKey.ALBUM));
        row.put("album_artist", first(tag, FieldKey.ALBUM_ARTIST));
        row.put("composer", first(tag, FieldKey.COMPOSER));
        row.put("genre", first(tag, FieldKey.GENRE));
        int disc = number(first(tag, FieldKey.DISC_NO));
        row.put("track", disc * 1000 + number(first(tag, FieldKey.TRACK)));
        String year = first(tag, FieldKey.YEAR);
        row.put("year", year == null ? 0 : number(year.length() >= 4 ? year.substring(0, 4) : year));
        row.put("duration", Math.round(f.getAudioHeader().getPreciseTrackLength() * 1000));
        row.put("bitrate", f.getAudioHeader().getBitRateAsNumber() * 1000);
        row.put("is_music", 1);
        if (row.getAsString("artist") == null) row.put("artist", "<unknown>");
        if (row.getAsString("album") == null) row.put("album", file.getParentFile().getName());
    }

    /** The picture the file holds, or null. */
    public static byte[] artwork(File file) {
        AudioFile f = open(file);
        Artwork art = f == null || f.getTag() == null ? null : f.getTag().getFirstArtwork();
        return art == null ? null : art.getBinaryData();
    }

    /** The values MediaMetadataRetriever reports for a music file, by its keys. */
    public static Map<Integer, String> metadata(File file) {
        Map<Integer, String> m = new HashMap<>();
        AudioFile f = open(file);
        if (f == null) return m;
        Tag tag = f.getTag();
        m.put(MediaMetadataRetriever.METADATA_KEY_TITLE, first(tag, FieldKey.TITLE));
        m.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, first(tag, FieldKey.ARTIST));
        m.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, first(tag, FieldKey.ALBUM));
        m.put(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, first(tag, FieldKey.ALBUM_ARTIST));
        m.put(MediaMetadataRetriever.METADATA_KEY_COMPOSER, first(tag, FieldKey.COMPOSER));
        m.put(MediaMetadataRetriever.METADATA_KEY_GENRE, first(tag, FieldKey.GENRE));
        m.put(MediaMetadataRetriever.METADATA_KEY_YEAR, first(tag, FieldKey.YEAR));
        m.put(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, first(tag, FieldKey.TRACK));
        m.put(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, first(tag, FieldKey.DISC_NO));
        m.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration(file)));
        m.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(f.getAudioHeader().getBitRateAsNumber() * 1000));
        // Any file whose name does not end in .flac is reported as audio/mp4 here, whatever its
        // format, while Android's retriever reports each file's own type, such as audio/mpeg for
        // an MP3.
        m.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, file.getName().toLowerCase().endsWith(".flac") ? "audio/flac" : "audio/mp4");
        m.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        m.values().removeIf(v -> v == null);
        return m;
    }
}
