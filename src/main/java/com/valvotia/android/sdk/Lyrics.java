/*
 * Assembles the lyrics of one Song into per-script tracks (original, translation, romanization)
 * and answers queries about them. fromSong parses each LyricsData into a LyricsTrack and requires
 * an original track. It keeps a translation or romanization only when that track has the same
 * number of lines as the original, so a given line index refers to the same line in every track.
 * Line counts, time ranges and the overall Type all come from the original track.
 */
package com.valvotia.android.sdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The search result.
 *
 */
public final class Lyrics {

    public enum Script {
        ORIGINAL,
        TRANSLATION,
        ROMANIZATION;
    }

    /**
     * Order returned by getSupportedScripts, which differs from the enum's declaration order.
     */
    private static final Script[] scriptOrder = {
        Script.ROMANIZATION,
        Script.ORIGINAL,
        Script.TRANSLATION
    };

    /**
     * isAnimatable is true only for LINE and WORD; stepMillis is 100 for LINE, 10 for WORD and -1
     * for the other two.
     */
    public static enum Type {
        UNSPECIFIED(-1, false, -1),
        /** Text. */
        TEXT(1, false, -1),
        /** Line sync. */
        LINE(2, true, 100),
        /** Word sync. */
        WORD(3, true, 10);

        public static Type from(int value) {
            switch (value) {
                case 1:
                    return TEXT;
                case 2:
                    return LINE;
                case 3:
                    return WORD;
                default:
                    return UNSPECIFIED;
            }
        }

        /**
         * Text that StringUtil.parseInt cannot read falls back to -1, which maps to UNSPECIFIED.
         */
        public static Type from(String value) {
            return from(StringUtil.parseInt(value, -1));
        }

        public final int value;
        public final boolean isAnimatable;
        final long stepMillis;

        Type(int value, boolean isAnimatable, long stepMillis) {
            this.value = value;
            this.isAnimatable = isAnimatable;
            this.stepMillis = stepMillis;
        }
    }

    static final class LyricsTrack {
        /**
         * Returns null both for missing data and for an unrecognised lyrics type, so callers treat
         * the two cases alike as "no track". Lines come from splitting on
         * StringUtil.LINE_SEPARATOR.
         */
        static LyricsTrack fromLyricsData(LyricsData d) {
            if (d == null) {
                return null;
            }

            Type type = Type.from(d.getLyricsType());

            if (type.equals(Type.UNSPECIFIED)) {
                return null;
            }

            LyricsData[] lines = d.split(StringUtil.LINE_SEPARATOR, -1);
            boolean isTimingAdjusted = LyricsTextUtil.isTimingAdjusted(d);
            int seq = LyricsTextUtil.getSequence(d);

            return new LyricsTrack(type, lines, isTimingAdjusted, seq);
        }

        final Type type;

        final LyricsData[] lines;

        final boolean synced;
        final int version;


        LyricsTrack(Type type, LyricsData[] lines, boolean synced, int version) {
            this.type = type;
            this.lines = lines;
            this.synced = synced;
            this.version = version;
        }
    }

    private final Song song;
    private final Map<Script, LyricsTrack> tracks;

    private Lyrics(
            Song song, Map<Script, LyricsTrack> tracks) {
        this.song = song;
        this.tracks = tracks;
    }

    /**
     * Returns null when the original lyrics are missing or of unknown type; translation and
     * romanization are optional.
     */
    static Lyrics fromSong(Song s) {
        LyricsTrack original = LyricsTrack.fromLyricsData(s.originalLyrics);
        if (original == null) {
            return null;
        }

        Map<Script, LyricsTrack> tracks = new EnumMap<>(Script.class);

        LyricsTrack translation = LyricsTrack.fromLyricsData(s.translatedLyrics);
        tracks.put(Script.ORIGINAL, original);
        if (translation != null) {
            // For example, a 30-line original with a 29-line translation drops the translation,
            // and the map then holds ORIGINAL plus at most a matching romanization.
            if (translation.lines.length != original.lines.length) {
                translation = null;
            }
        }
        if (translation != null) {
            tracks.put(Script.TRANSLATION, translation);
        }
        LyricsTrack romanization = LyricsTrack.fromLyricsData(s.romanizedLyrics);
        if (romanization != null) {
            if (romanization.lines.length != original.lines.length) {
                romanization = null;
            }
        }
        if (romanization != null) {
            tracks.put(Script.ROMANIZATION, romanization);
        }
        return new Lyrics(s, tracks);
    }

    static List<Script> getSupportedScripts() {
        return Collections.unmodifiableList(Arrays.asList(scriptOrder));
    }

    LyricsTrack getTrack(Script script) {
        return tracks.get(script);
    }

    /**
     * Returns null for a negative index, an index at or beyond the line count, or a missing
     * original track.
     */
    TimeRange getTimeRange(int line) {
        LyricsTrack track = getTrack(Script.ORIGINAL);
        if (track != null && line >= 0 && track.lines.length > line) {
            return TimeRange.fromLine(track.lines[line]);
        } else {
            return null;
        }
    }

    public int getNumberOfLines() {
        LyricsTrack track = getTrack(Script.ORIGINAL);
        return track == null ? 0 :
            (track.lines.length);
    }

    /**
     * This EnumMap key set iterates in declaration order ORIGINAL, TRANSLATION, ROMANIZATION, not
     * in scriptOrder, and it is backed by this object's own map.
     */
    public Set<Script> getScripts() {
        return tracks.keySet();
    }

    public Song getSong() {
        return song;
    }

    /**
     * Returns the sync type of the lyrics.
     */
    public Type getType() {
        LyricsTrack track = getTrack(Script.ORIGINAL);
        return track == null ? Type.UNSPECIFIED : track.type;
    }

    /**
     * Returns the sync type of the given script if present.
     */
    public Type getType(Script script) {
        if (tracks.containsKey(script)) {
            return tracks.get(script).type;
        } else {
            return Type.UNSPECIFIED;
        }
    }

    public boolean hasScript(Script script) {
        return tracks.containsKey(script);
    }
}
