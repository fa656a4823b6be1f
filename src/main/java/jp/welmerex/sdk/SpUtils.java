/*
 * Static helpers for string joining and for date conversion in two patterns, date only
 * (yyyy-MM-dd) and date with time (yyyy-MM-dd HH:mm:ss). One StringBuilder, the two
 * SimpleDateFormat instances and two ParsePosition objects are shared across calls. Each method is
 * static synchronized, so these shared objects are used by one thread at a time.
 */
package jp.welmerex.sdk;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * WelmeRex SDK用内部ユーティリティクラス
 */
final class SpUtils
{
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String SERVER_TIME_FORMAT = DATE_FORMAT + " HH:mm:ss";

    private static final StringBuilder sStringAppender = new StringBuilder();
    private static final SimpleDateFormat sServerTimeParser = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.getDefault());
    private static final ParsePosition sServerTimePosition = new ParsePosition(0);
    private static final SimpleDateFormat sDateParser = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
    private static final ParsePosition sDatePosition = new ParsePosition(0);

    private SpUtils()
    {
    }

    static synchronized String append(String... strs)
    {
        // Clears text left over from the previous call before appending.
        sStringAppender.setLength(0);

        for(String s : strs) {
            sStringAppender.append(s);
        }

        return sStringAppender.toString();
    }

    static synchronized Date parseServerTime(String value)
    {
        // Resets the shared position to 0. parse(String, ParsePosition) returns null on failure
        // instead of throwing, so callers must check for null.
        sServerTimePosition.setIndex(0);

        return sServerTimeParser.parse(value, sServerTimePosition);
    }

    static synchronized Date parseDate(String value)
    {
        sDatePosition.setIndex(0);

        return sDateParser.parse(value, sDatePosition);
    }

    static synchronized String formatDate(Date value)
    {
        // Uses the same date-only formatter as parseDate, so a formatted value parses back to the
        // same day.
        return sDateParser.format(value);
    }
}
