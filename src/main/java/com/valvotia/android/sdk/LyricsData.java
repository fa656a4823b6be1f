package com.valvotia.android.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Text of lyrics with the timing of its words: each Timing covers the characters start..end and
 * the playback time startMillis..endMillis. The type is a Lyrics.Type value.
 */
public final class LyricsData implements CharSequence {
    public static final LyricsData EMPTY = new LyricsData(Lyrics.Type.TEXT.value, "", Collections.<Timing>emptyList());

    public static final class Timing {
        public final int start;
        public final int end;
        public final int startMillis;
        public final int endMillis;

        public Timing(int start, int end, int startMillis, int endMillis) {
            this.start = start;
            this.end = end;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
        }
    }

    private final int type;
    private final String text;
    private final List<Timing> timings;
    /** Set by the service: whether the timings were adjusted, and the lyrics' sequence number. */
    boolean timingAdjusted;
    int sequence;

    public LyricsData(int type, String text, List<Timing> timings) {
        this.type = type;
        this.text = text;
        this.timings = Collections.unmodifiableList(new ArrayList<>(timings));
    }

    /** The Lyrics.Type value of these lyrics. */
    public int getKind() {
        return type;
    }

    public int getLyricsType() {
        return type;
    }

    public List<Timing> getTimings() {
        return timings;
    }

    /** The whole text's timing, from its first word's start to its last word's end; null if untimed. */
    public Timing getTiming() {
        if (timings.isEmpty()) {
            return null;
        }
        return new Timing(0, text.length(), timings.get(0).startMillis, timings.get(timings.size() - 1).endMillis);
    }

    /** The characters start..end, with the timings of the words in them, counted from start. */
    public LyricsData subLine(int start, int end) {
        List<Timing> part = new ArrayList<>();
        for (Timing timing : timings) {
            if (timing.end > start && timing.start < end) {
                part.add(new Timing(Math.max(timing.start, start) - start, Math.min(timing.end, end) - start,
                        timing.startMillis, timing.endMillis));
            }
        }
        LyricsData line = new LyricsData(type, text.substring(start, end), part);
        line.timingAdjusted = timingAdjusted;
        line.sequence = sequence;
        return line;
    }

    /** The parts between the separators, as String.split(separator, limit) with a literal separator. */
    public LyricsData[] split(String separator, int limit) {
        List<LyricsData> parts = new ArrayList<>();
        int start = 0;
        int at;
        while ((limit <= 0 || parts.size() < limit - 1) && (at = text.indexOf(separator, start)) >= 0) {
            parts.add(subLine(start, at));
            start = at + separator.length();
        }
        parts.add(subLine(start, text.length()));
        if (limit == 0) {
            while (parts.size() > 1 && parts.get(parts.size() - 1).length() == 0) {
                parts.remove(parts.size() - 1);
            }
        }
        return parts.toArray(new LyricsData[0]);
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return subLine(start, end);
    }

    @Override
    public String toString() {
        return text;
    }
}
