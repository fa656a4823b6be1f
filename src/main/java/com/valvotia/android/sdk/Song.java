/*
 * Holds one song's details as final fields copied from a Builder, and moves all but the three
 * lyrics through a Parcel. The Parcel constructor and writeToParcel must keep the same field
 * order. A song rebuilt from a parcel therefore carries no lyrics. The Builder starts empty or
 * from an existing song and takes each value through a chained setter. It can grow the original
 * lyrics one line at a time with addLine, which shifts each new line's character timings past the
 * text it already holds.
 */
package com.valvotia.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A song of the lyrics service, with its lyrics in each script when they were asked for. The
 * lyrics are not parcelled.
 */
public final class Song implements Parcelable {
    /**
     * Position given by the service; SongListParser stores 0 when the reply has no "order".
     */
    public final int order;
    public final String lyricsId;
    public final String title;
    public final String artist;
    public final String artistId;
    public final String album;
    /**
     * SongListParser stores 0 when the reply has no "duration".
     */
    public final long duration;
    public final String releaseDate;
    public final String composer;
    public final String writer;
    public final String jancode;
    public final String postUserId;
    public final String postUserName;
    public final String uploadDate;
    public final String kashiMesse;
    /**
     * Zero when the reply has no "viewCount", since SongListParser reads it with optInt.
     */
    public final int viewCount;
    public final String availableLyricsType;
    public final String lyricsType;
    public final String copyright;
    public final String preSingData;
    /**
     * The three lyrics fields are package-private and each may be null: the parser leaves a script
     * null when the reply lacks it, and the Parcel constructor always leaves all three null.
     */
    final LyricsData originalLyrics;
    final LyricsData translatedLyrics;
    final LyricsData romanizedLyrics;

    private Song(Builder builder) {
        this.order = builder.order;
        this.lyricsId = builder.lyricsId;
        this.title = builder.title;
        this.artist = builder.artist;
        this.artistId = builder.artistId;
        this.album = builder.album;
        this.duration = builder.duration;
        this.releaseDate = builder.releaseDate;
        this.composer = builder.composer;
        this.writer = builder.writer;
        this.jancode = builder.jancode;
        this.postUserId = builder.postUserId;
        this.postUserName = builder.postUserName;
        this.uploadDate = builder.uploadDate;
        this.kashiMesse = builder.kashiMesse;
        this.viewCount = builder.viewCount;
        this.availableLyricsType = builder.availableLyricsType;
        this.lyricsType = builder.lyricsType;
        this.copyright = builder.copyright;
        this.preSingData = builder.preSingData;
        this.originalLyrics = builder.originalLyrics;
        this.translatedLyrics = builder.translatedLyrics;
        this.romanizedLyrics = builder.romanizedLyrics;
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them. Moving or adding one read
     * without the matching write shifts every later field into the wrong slot, or fails on the int
     * and long reads.
     */
    private Song(Parcel in) {
        this.order = in.readInt();
        this.lyricsId = in.readString();
        this.title = in.readString();
        this.artist = in.readString();
        this.artistId = in.readString();
        this.album = in.readString();
        this.duration = in.readLong();
        this.releaseDate = in.readString();
        this.composer = in.readString();
        this.writer = in.readString();
        this.jancode = in.readString();
        this.postUserId = in.readString();
        this.postUserName = in.readString();
        this.uploadDate = in.readString();
        this.kashiMesse = in.readString();
        this.viewCount = in.readInt();
        this.availableLyricsType = in.readString();
        this.lyricsType = in.readString();
        this.copyright = in.readString();
        this.preSingData = in.readString();
        // The lyrics are never written to the parcel, so a song that crosses a parcel has to fetch
        // its lyrics again to show them.
        this.originalLyrics = null;
        this.translatedLyrics = null;
        this.romanizedLyrics = null;
    }

    @Override
    public int describeContents() {
        // Zero because only ints, longs and strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format read back by the Parcel constructor, so
        // both must change together.
        dest.writeInt(order);
        dest.writeString(lyricsId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(artistId);
        dest.writeString(album);
        dest.writeLong(duration);
        dest.writeString(releaseDate);
        dest.writeString(composer);
        dest.writeString(writer);
        dest.writeString(jancode);
        dest.writeString(postUserId);
        dest.writeString(postUserName);
        dest.writeString(uploadDate);
        dest.writeString(kashiMesse);
        dest.writeInt(viewCount);
        dest.writeString(availableLyricsType);
        dest.writeString(lyricsType);
        dest.writeString(copyright);
        dest.writeString(preSingData);
    }

    /**
     * Android's Parcelable machinery needs this field to rebuild songs; it delegates to the
     * private Parcel constructor.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    /**
     * Fields start at Java defaults, so every string is null and every number is 0 until its
     * setter runs. The builder can be reused after build, because build only reads these fields.
     */
    public static final class Builder {
        private int order;
        private String lyricsId;
        private String title;
        private String artist;
        private String artistId;
        private String album;
        private long duration;
        private String releaseDate;
        private String composer;
        private String writer;
        private String jancode;
        private String postUserId;
        private String postUserName;
        private String uploadDate;
        private String kashiMesse;
        private int viewCount;
        private String availableLyricsType;
        private String lyricsType;
        private String copyright;
        private String preSingData;
        private LyricsData originalLyrics;
        private LyricsData translatedLyrics;
        private LyricsData romanizedLyrics;

        public Builder() {
        }

        /**
         * Copies every field, including the three lyrics references, so the new builder and the
         * song share the same LyricsData objects. addLine later replaces originalLyrics with a new
         * object rather than changing the shared one.
         */
        public Builder(Song song) {
            this.order = song.order;
            this.lyricsId = song.lyricsId;
            this.title = song.title;
            this.artist = song.artist;
            this.artistId = song.artistId;
            this.album = song.album;
            this.duration = song.duration;
            this.releaseDate = song.releaseDate;
            this.composer = song.composer;
            this.writer = song.writer;
            this.jancode = song.jancode;
            this.postUserId = song.postUserId;
            this.postUserName = song.postUserName;
            this.uploadDate = song.uploadDate;
            this.kashiMesse = song.kashiMesse;
            this.viewCount = song.viewCount;
            this.availableLyricsType = song.availableLyricsType;
            this.lyricsType = song.lyricsType;
            this.copyright = song.copyright;
            this.preSingData = song.preSingData;
            this.originalLyrics = song.originalLyrics;
            this.translatedLyrics = song.translatedLyrics;
            this.romanizedLyrics = song.romanizedLyrics;
        }

        /**
         * Each call makes a new Song from the current values. Songs built earlier keep the values
         * they were built with.
         */
        public Song build() {
            return new Song(this);
        }

        public Builder setOrder(int order) {
            this.order = order;
            return this;
        }

        public Builder setLyricsId(String lyricsId) {
            this.lyricsId = lyricsId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setArtistId(String artistId) {
            this.artistId = artistId;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setReleaseDate(String releaseDate) {
            this.releaseDate = releaseDate;
            return this;
        }

        public Builder setComposer(String composer) {
            this.composer = composer;
            return this;
        }

        public Builder setWriter(String writer) {
            this.writer = writer;
            return this;
        }

        public Builder setJancode(String jancode) {
            this.jancode = jancode;
            return this;
        }

        public Builder setPostUserId(String postUserId) {
            this.postUserId = postUserId;
            return this;
        }

        public Builder setPostUserName(String postUserName) {
            this.postUserName = postUserName;
            return this;
        }

        public Builder setUploadDate(String uploadDate) {
            this.uploadDate = uploadDate;
            return this;
        }

        public Builder setKashiMesse(String kashiMesse) {
            this.kashiMesse = kashiMesse;
            return this;
        }

        public Builder setViewCount(int viewCount) {
            this.viewCount = viewCount;
            return this;
        }

        public Builder setAvailableLyricsType(String availableLyricsType) {
            this.availableLyricsType = availableLyricsType;
            return this;
        }

        public Builder setLyricsType(String lyricsType) {
            this.lyricsType = lyricsType;
            return this;
        }

        public Builder setCopyright(String copyright) {
            this.copyright = copyright;
            return this;
        }

        public Builder setPreSingData(String preSingData) {
            this.preSingData = preSingData;
            return this;
        }

        /**
         * Replaces any lyrics that addLine has built so far.
         */
        public Builder setOriginalLyrics(LyricsData originalLyrics) {
            this.originalLyrics = originalLyrics;
            return this;
        }

        public Builder setTranslatedLyrics(LyricsData translatedLyrics) {
            this.translatedLyrics = translatedLyrics;
            return this;
        }

        public Builder setRomanizedLyrics(LyricsData romanizedLyrics) {
            this.romanizedLyrics = romanizedLyrics;
            return this;
        }

        /** Adds a line at the end of the original lyrics. */
        public Builder addLine(LyricsData line) {
            // The first line is stored as given, not copied, so the song keeps that exact
            // LyricsData object.
            if (originalLyrics == null) {
                originalLyrics = line;
                return this;
            }
            // Character positions of the new line move past the existing text and one separator.
            // For example, with existing text "abc" (length 3) and the "\n" separator, the offset
            // is 4, so a timing spanning 0..2 in the line becomes 4..6. The milliseconds stay
            // unchanged. This holds only while length() equals the length of the text joined
            // below.
            int offset = originalLyrics.length() + StringUtil.LINE_SEPARATOR.length();
            // Builds a fresh list so the new timings are not added to the list the current lyrics
            // returned.
            List<LyricsData.Timing> timings = new ArrayList<>(originalLyrics.getTimings());
            for (LyricsData.Timing timing : line.getTimings()) {
                timings.add(new LyricsData.Timing(timing.start + offset, timing.end + offset, timing.startMillis, timing.endMillis));
            }
            // The joined text comes from string concatenation of the two LyricsData values. The
            // result keeps the first lyrics' type, and the line's own type is dropped.
            originalLyrics = new LyricsData(originalLyrics.getLyricsType(),
                    originalLyrics + StringUtil.LINE_SEPARATOR + line, timings);
            return this;
        }
    }
}
