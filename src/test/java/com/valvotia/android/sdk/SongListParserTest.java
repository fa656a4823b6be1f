package com.valvotia.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's refusals and bad replies, and the lines of a lyrics text. */
@RunWith(RobolectricTestRunner.class)
public class SongListParserTest {

    @Test
    public void badRepliesAreContentOrApiFailures() {
        assertFailure("{\"status\":\"00000003\"}", Request.Failure.Type.API, "00000003");
        assertFailure("{\"status\":\"3\"}", Request.Failure.Type.API, "3");
        assertFailure("<html>", Request.Failure.Type.CONTENT, null);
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
