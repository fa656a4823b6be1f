package com.valvotia.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading the service's song list, and finding the word being sung in a line. */
@RunWith(RobolectricTestRunner.class)
public class SongListParserTest {

    private static final String REPLY = "{\"status\":\"00000000\",\"matchedCount\":3,\"songs\":["
            + "{\"lyricsId\":\"A1\",\"title\":\"Other\",\"lyricsType\":\"3\"},"
            + "{\"lyricsId\":\"B2\",\"title\":\"Song\",\"artist\":\"Singer\",\"duration\":200000,\"lyricsType\":\"3\","
            + "\"originalLyrics\":{\"type\":3,\"text\":\"la la\\nhey\","
            + "\"timings\":[[0,2,1000,1500],[3,5,1800,2400],[6,9,5000,6000]]},"
            + "\"romanizedLyrics\":{\"type\":1,\"text\":\"only one line\"}}]}";

    @Test
    public void aSongsLyricsAreSplitIntoTimedLines() throws Exception {
        SongList songs = new SongListParser("B2").parse(REPLY).result;
        assertEquals(2, songs.size());
        assertEquals(3, songs.matchedCount);
        assertEquals(2, songs.returnedCount);
        // the preferred song comes first
        Song song = songs.get(0);
        assertEquals("Song", song.title);
        assertEquals(200000L, song.duration);

        Lyrics lyrics = Lyrics.fromSong(song);
        assertEquals(Lyrics.Type.WORD, lyrics.getType());
        assertEquals(2, lyrics.getNumberOfLines());
        // a script whose line count differs from the original's is left out
        assertFalse(lyrics.hasScript(Lyrics.Script.ROMANIZATION));

        LyricsData second = lyrics.getTrack(Lyrics.Script.ORIGINAL).lines[1];
        assertEquals("hey", second.toString());
        assertEquals(0, second.getTimings().get(0).start);
        assertEquals(3, second.getTimings().get(0).end);
        TimeRange first = lyrics.getTimeRange(0);
        assertEquals(1000, first.start);
        assertEquals(2400, first.end);
        assertNull(lyrics.getTimeRange(2));
    }

    @Test
    public void theWordBeingSungIsFoundByTime() throws Exception {
        Lyrics lyrics = Lyrics.fromSong(new SongListParser(null).parse(REPLY).result.get(1));
        LyricsData line = lyrics.getTrack(Lyrics.Script.ORIGINAL).lines[0];
        assertEquals(0, RtlUtils.binarySearch(line.getTimings(), 1000));
        assertEquals(1, RtlUtils.binarySearch(line.getTimings(), 2399));
        // between the words: before the second
        assertEquals(-2, RtlUtils.binarySearch(line.getTimings(), 1600));
        assertEquals(-1, RtlUtils.binarySearch(line.getTimings(), 10));
        assertEquals(-3, RtlUtils.binarySearch(line.getTimings(), 2400));

        // a wrapped part of a line keeps the timings of its words, counted from its start
        LyricsData part = line.subLine(3, 5);
        assertEquals("la", part.toString());
        assertEquals(0, part.getTimings().get(0).start);
        assertEquals(1800, part.getTiming().startMillis);
    }

    @Test
    public void badRepliesAreContentOrApiFailures() {
        assertFailure("{\"status\":\"00000003\"}", Request.Failure.Type.API, "00000003");
        assertFailure("{\"status\":\"3\"}", Request.Failure.Type.API, "3");
        assertFailure("<html>", Request.Failure.Type.CONTENT, null);
        // a timing outside its text
        assertFailure("{\"status\":\"00000000\",\"songs\":[{\"originalLyrics\":{\"type\":3,\"text\":\"ab\","
                + "\"timings\":[[0,9,0,1]]}}]}", Request.Failure.Type.CONTENT, null);
    }

    private static void assertFailure(String reply, Request.Failure.Type type, String status) {
        try {
            new SongListParser(null).parse(reply);
            fail(reply);
        } catch (IOException e) {
            Request.Failure failure = Request.Failure.analyze(e);
            assertEquals(type, failure.type);
            assertEquals(status, failure.apiStatus);
        }
    }

    @Test
    public void linesSplitLikeStringSplit() {
        LyricsData text = new LyricsData(1, "a\n\nb\n", java.util.Collections.<LyricsData.Timing>emptyList());
        assertArrayEquals(new String[] {"a", "", "b", ""}, strings(text.split("\n", -1)));
        assertArrayEquals(new String[] {"a", "", "b"}, strings(text.split("\n", 0)));
        assertArrayEquals(new String[] {"a", "\nb\n"}, strings(text.split("\n", 2)));
        assertTrue(text.getTimings().isEmpty());
    }

    private static String[] strings(LyricsData[] parts) {
        String[] strings = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            strings[i] = parts[i].toString();
        }
        return strings;
    }
}
