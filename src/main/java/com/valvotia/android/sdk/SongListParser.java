/*
 * Turns the result part of a song list reply into a SongList. The list's optional fields and
 * counts are read first, then each song in "songs" goes through parseSong, which reads its plain
 * fields and up to three lyrics scripts through parseLyrics. Absent optional values become null or
 * 0. A missing required value, or a timing outside its text, throws JSONException, which
 * ResponseParser.parse turns into a ContentException.
 */
package com.valvotia.android.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list of songs: the list's fields beside "songs", each song's fields under their names,
 * and each script of lyrics as {"type", "text", "timings": [[start, end, startMillis, endMillis]],
 * "adjusted", "sequence"}. The song with the preferred lyrics id, if any, comes first.
 */
final class SongListParser extends ResponseParser<SongList> {
    /**
     * When null, no song is moved and the reply's order is kept.
     */
    private final String preferredLyricsId;

    SongListParser(String preferredLyricsId) {
        this.preferredLyricsId = preferredLyricsId;
    }

    @Override
    SongList parseResult(JSONObject json) throws JSONException {
        SongList list = new SongList();
        list.name = json.optString("name", null);
        list.date = json.optString("date", null);
        list.startDate = json.optString("startDate", null);
        list.endDate = json.optString("endDate", null);
        JSONArray songs = json.optJSONArray("songs");
        for (int i = 0; songs != null && i < songs.length(); i++) {
            Song song = parseSong(songs.getJSONObject(i));
            // Each matching song is inserted at the front, so with repeated ids the last match
            // ends up first. For example, A(x), B, C(x) with preferred id x gives C, A, B.
            if (preferredLyricsId != null && preferredLyricsId.equals(song.lyricsId)) {
                list.add(0, song);
            } else {
                list.add(song);
            }
        }
        // When the reply omits the counts, both fall back to the number of songs actually parsed.
        list.matchedCount = json.optInt("matchedCount", list.size());
        list.returnedCount = json.optInt("returnedCount", list.size());
        return list;
    }

    /**
     * optInt and optLong give 0 for an absent or unreadable number, and optString with a null
     * fallback gives null for an absent string. Only a bad lyrics object can make this method
     * throw.
     */
    private static Song parseSong(JSONObject s) throws JSONException {
        return new Song.Builder()
                .setOrder(s.optInt("order"))
                .setLyricsId(s.optString("lyricsId", null))
                .setTitle(s.optString("title", null))
                .setArtist(s.optString("artist", null))
                .setArtistId(s.optString("artistId", null))
                .setAlbum(s.optString("album", null))
                .setDuration(s.optLong("duration"))
                .setReleaseDate(s.optString("releaseDate", null))
                .setComposer(s.optString("composer", null))
                .setWriter(s.optString("writer", null))
                .setJancode(s.optString("jancode", null))
                .setPostUserId(s.optString("postUserId", null))
                .setPostUserName(s.optString("postUserName", null))
                .setUploadDate(s.optString("uploadDate", null))
                .setKashiMesse(s.optString("kashiMesse", null))
                .setViewCount(s.optInt("viewCount"))
                .setAvailableLyricsType(s.optString("availableLyricsType", null))
                .setLyricsType(s.optString("lyricsType", null))
                .setCopyright(s.optString("copyright", null))
                .setPreSingData(s.optString("preSingData", null))
                .setOriginalLyrics(parseLyrics(s.optJSONObject("originalLyrics")))
                .setTranslatedLyrics(parseLyrics(s.optJSONObject("translatedLyrics")))
                .setRomanizedLyrics(parseLyrics(s.optJSONObject("romanizedLyrics")))
                .build();
    }

    /**
     * Returns null when the script is absent. "text" and "type" are required, and getString or
     * getInt throws when either is missing.
     */
    private static LyricsData parseLyrics(JSONObject l) throws JSONException {
        if (l == null) {
            return null;
        }
        String text = l.getString("text");
        List<LyricsData.Timing> timings = new ArrayList<>();
        JSONArray t = l.optJSONArray("timings");
        for (int i = 0; t != null && i < t.length(); i++) {
            JSONArray timing = t.getJSONArray(i);
            int start = timing.getInt(0);
            int end = timing.getInt(1);
            // A timing must satisfy 0 <= start <= end <= text length. For example, with a text of
            // length 5, [2, 7] is rejected. The millisecond values at positions 2 and 3 are not
            // checked.
            if (start < 0 || start > end || end > text.length()) {
                throw new JSONException("timing " + i + " is outside the text");
            }
            timings.add(new LyricsData.Timing(start, end, timing.getInt(2), timing.getInt(3)));
        }
        LyricsData lyrics = new LyricsData(l.getInt("type"), text, timings);
        // Both fall back to defaults when absent: adjusted becomes false and sequence becomes 0.
        lyrics.timingAdjusted = l.optBoolean("adjusted");
        lyrics.sequence = l.optInt("sequence");
        return lyrics;
    }
}
