/*
 * Finds URL-like substrings in text and turns them into clickable URLSpans over a SpannableString.
 * detectURLs runs the pattern and records the matched text with its start and end offsets.
 * makeURLLinks then normalises each match to carry an http, https or rtsp scheme before applyLink
 * marks those exact offsets. Link holds one match.
 */
package com.evrenia.playlist.artisttabs;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLDetectorUtil {

    public static Pattern urlPattern = Pattern.compile("(?:^|[\\W])(((ht|f)tp(s?):\\/\\/)?|www\\.)"
                    + "(?:(?:http|https):\\/\\/)?"
                    + "([-a-zA-Z0-9.]{2,256}\\b(?:\\." + Patterns.TOP_LEVEL_DOMAIN +"))\\b"
                    + "(?:\\/[-a-zA-Z0-9@:%_\\+().~#?&//=]*)?",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    public static SpannableString makeURLLinks(final String content) {
        final SpannableString s = new SpannableString(content);
        String[] relevantSchemes = new String[] { "http://", "https://", "rtsp://", };
        final List<Link> links = detectURLs(content);
        for (Link l : links) {
            applyLink(
                    makeUrl(
                            l.getUrl(),
                            relevantSchemes),
                    l.getStart(),
                    l.getEnd(),
                    s
            );
        }
        return s;
    }

    public static List<Link> detectURLs(final String content) {
        List<Link> urls = new ArrayList<>();
        Matcher m = urlPattern.matcher(content);
        while (m.find()) {
            // Starting at group 1 rather than at the whole match leaves out the separator
            // character; the end is the end of the whole match.
            int start = m.start(1);
            int end = m.end();
            String url = content.substring(start, end);
            urls.add(new Link(url, start, end));
        }
        return urls;
    }

    public static void applyLink(final String url, final int start, final int end, final Spannable content) {
        URLSpan urlSpan = new URLSpan(url);
        content.setSpan(
                urlSpan,
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static final String makeUrl(final String in, final String[] relevantSchemes) {
        boolean hasScheme = false;
        for (String scheme: relevantSchemes) {
            if (in.regionMatches(true, 0, scheme, 0, scheme.length())) {
                hasScheme =
                        in.regionMatches(
                                false,
                                0,
                                scheme,
                                0,
                                scheme.length());
                if (!hasScheme) {
                    return scheme + in.substring(scheme.length());
                }
                break;
            }
        }
        if (!hasScheme) {
            return relevantSchemes[0] + in;
        }
        return in;
    }

    /**
     * Start is inclusive and end is exclusive, both as offsets into the text that was searched.
     */
    static public class Link {
        String url;
        int start;
        int end;

        public Link(String in, int st, int ed) {
            url = in;
            start = st;
            end = ed;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
