/*
 * Turns builder parameters into a signed song search and post-processes the result. Builder
 * methods store values in the params map under the KEY_ constants, and build() passes them to
 * AbstractRequest. buildRequest creates the ApiCall and, for lyrics requests, first clears the
 * shared lyrics observable. extractSongs then moves the first song's lyrics out of the list and
 * into that observable. The Valvotia instance is shared state: it supplies the license values and
 * the preferred lyrics id, owns the observable and the animation control, and is bound to views
 * through into().
 */
package com.valvotia.android.sdk;

import android.widget.MediaController;

import java.util.Map;

/**
 * Song search against GetValvoTiaData.php. When a lyrics type is requested, the first song's
 * lyrics are also published through the lyrics observable.
 */
public final class SearchRequest extends AbstractRequest implements Request<SongList> {
    private SearchRequest(Builder builder) {
        super(builder);
    }

    @Override
    ApiTask<ApiResponse<SongList>> buildRequest() {
        final String licenseKey = valvotia.licenseKey;
        final String licenseSignature = valvotia.licenseSignature;
        // Read at build time and handed to the parser, so later changes on valvotia do not
        // affect this call.
        final String preferredLyricsId =
                valvotia.preferredLyricsId;

        ApiCall<SongList> apiCall = new ApiCall<SongList>(
                licenseKey, licenseSignature) {
            @Override
            protected ResponseParser<SongList> createParser() {
                return new SongListParser(preferredLyricsId);
            }

            @Override
            public String getPath() {
                return "/api/GetValvoTiaData.php";
            }

            @Override
            public String getBaseUrl() {
                return null;
            }
        };
        apiCall.setParams(params);

        // Observers of the lyrics observable see null before the search runs, and the value stays
        // null if extractSongs finds no usable lyrics.
        if (SearchRequest.hasLyricsType(params)) {
            // The typed local gives the null argument the static type Lyrics.
            Lyrics nullLyrics = null;

            valvotia.
                    getLyricsObservable().change(nullLyrics);
        }

        return apiCall;
    }

    /**
     * Never returns null. Only index 0 is examined for lyrics, and only when a lyrics type was
     * requested.
     */
    SongList extractSongs(ApiResponse<SongList> response) {
        if (response.result == null) {
            SdkLog.debug(
                    "no songs found in the response");
            return SongList.empty();
        }

        SongList l = response.result;
        if (SearchRequest.hasLyricsType(params)
                && l.size() > 0) {
            Song s = l.get(0);
            if (s != null) {
                // The Lyrics object is built from the song before the song is replaced, because
                // the replacement has all three lyrics fields set to null.
                Lyrics lyrics = Lyrics.fromSong(s);
                if (lyrics != null) {
                    // The list keeps a copy of the first song without its lyrics data, while the
                    // parsed lyrics go to the observable; other songs are left exactly as parsed.
                    // If fromSong returns null, the song is left untouched and the observable
                    // keeps the null set in buildRequest.
                    l.set(0, new Song.Builder(s)
                            .setOriginalLyrics(null)
                            .setTranslatedLyrics(null)
                            .setRomanizedLyrics(null)
                            .build());
                    valvotia.
                            getLyricsObservable().change(lyrics);
                }
            }
        }

        return l;
    }

    @Override
    Object parseResponse(ApiResponse parsedObject) {
        return extractSongs(parsedObject);
    }

    /**
     * A key that is present with a null value counts as no lyrics type.
     */
    private static boolean hasLyricsType(Map<String, String> params) {
        return params.containsKey(Builder.KEY_LYRICS_TYPE)
                && params.get(Builder.KEY_LYRICS_TYPE) != null;
    }

    public static final class Builder extends AbstractRequest.BaseBuilder<SongList, Builder> {
        public static final String KEY_LYRICS_ID = "key_lyricsId";
        public static final String KEY_OPTION_TITLE = "opt_title";
        public static final String KEY_ISRC = "key_isrc";
        public static final String KEY_TITLE = "key_title";
        public static final String KEY_OPTION_ARTIST = "opt_artist";
        public static final String KEY_OPTION_FREEWORD = "opt_freeword";
        public static final String KEY_OPTION_ALBUM = "opt_album";
        public static final String KEY_FREEWORD = "key_freeword";
        public static final String KEY_ARTIST_ID = "key_artistId";
        public static final String KEY_ARTIST = "key_artist";
        public static final String KEY_ALBUM = "key_album";
        public static final String KEY_OPTION_POST_USER_NAME = "opt_postUserName";
        public static final String KEY_POST_USER_NAME = "key_postUserName";
        public static final String KEY_POST_USER_ID = "key_postUserId";
        public static final String KEY_COMPOSER = "key_composer";
        public static final String KEY_WRITER = "key_writer";
        public static final String KEY_JANCODE = "key_jancode";
        public static final String KEY_DURATION = "key_duration";
        public static final String KEY_WITH_TRANSLATED = "with_translated";
        public static final String KEY_WITH_ROMANIZED = "with_romanized";
        public static final String KEY_IS_PRESING_DATA = "isPresingData";
        public static final String KEY_LYRICS_TYPE = "lyricsType";
        public static final String KEY_TRANSLATE_TO = "translate_to";
        public static final String KEY_MAX_COUNT = "maxCount";
        public static final String KEY_INDEX = "index";
        public static final String KEY_SORT = "sort";

        public Builder(Valvotia p) {
            super(p);
        }

        public Builder setId(String id) {
            return put(KEY_LYRICS_ID, id);
        }

        public Builder setTitle(String title) {
            return put(KEY_TITLE, title);
        }

        public Builder setTitleOption(String optionTitle) {
            return put(KEY_OPTION_TITLE, optionTitle);
        }

        public Builder setArtist(String artist) {
            return put(KEY_ARTIST, artist);
        }

        public Builder setArtistId(String artistId) {
            return put(KEY_ARTIST_ID, artistId);
        }

        public Builder setArtistOption(String optionArtist) {
            return put(KEY_OPTION_ARTIST, optionArtist);
        }

        public Builder setAlbum(String album) {
            return put(KEY_ALBUM, album);
        }

        public Builder setAlbumOption(String optionAlbum) {
            return put(KEY_OPTION_ALBUM, optionAlbum);
        }

        public Builder setPhrase(String phrase) {
            return put(KEY_FREEWORD, phrase);
        }

        public Builder setPhraseOption(String optionFreeword) {
            return put(KEY_OPTION_FREEWORD, optionFreeword);
        }

        public Builder setUserId(String userId) {
            return put(KEY_POST_USER_ID, userId);
        }

        public Builder setUserName(String userName) {
            return put(KEY_POST_USER_NAME, userName);
        }

        public Builder setUserNameOption(String optionPostUserName) {
            return put(KEY_OPTION_POST_USER_NAME, optionPostUserName);
        }

        public Builder setComposer(String composer) {
            return put(KEY_COMPOSER, composer);
        }

        public Builder setWriter(String writer) {
            return put(KEY_WRITER, writer);
        }

        public Builder setEan(String ean) {
            return put(KEY_JANCODE, ean);
        }

        public Builder setIsrc(String isrc) {
            return put(KEY_ISRC, isrc);
        }

        /**
         * Both overloads store the value under key_duration.
         */
        public Builder setDuration(long durationMillis) {
            return put(KEY_DURATION, durationMillis);
        }

        public Builder setDuration(int durationMillis) {
            return put(KEY_DURATION, durationMillis);
        }

        /**
         * Sets two parameters: with_translated is set to "1" and translate_to holds the language
         * code.
         */
        public Builder withTranslation(String languageCode) {
            return put(KEY_WITH_TRANSLATED, "1")
                    .put(KEY_TRANSLATE_TO, languageCode);
        }

        public Builder withRomanization() {
            return put(KEY_WITH_ROMANIZED, "1");
        }

        public Builder withPreSingData() {
            return put(KEY_IS_PRESING_DATA, "1");
        }

        /**
         * Only TEXT, LINE and WORD are accepted, stored as their numeric value 1, 2 or 3.
         * UNSPECIFIED throws IllegalArgumentException, and a null type throws NullPointerException
         * from the switch.
         */
        public Builder load(Lyrics.Type lyricsType)
                throws IllegalArgumentException {
            switch (lyricsType) {
                case TEXT:
                case LINE:
                case WORD:
                    return put(KEY_LYRICS_TYPE, lyricsType.value);
                default:
                    throw new IllegalArgumentException(
                            "Cannot load lyrics for type " + lyricsType);
            }
        }

        /**
         * Binds the view without a media controller by passing null as the controller.
         */
        public Builder into(LyricsListView view) {
            return into(view, null);
        }

        /**
         * Installs the controller, possibly null, on this Valvotia' animation control and binds
         * the view to the same Valvotia instance.
         */
        public Builder into(LyricsListView view, MediaController.MediaPlayerControl mediaController) {
            valvotia.getAnimationControl()
                    .setMediaPlayerControl(mediaController);
            view.setValvotia(valvotia);
            return self();
        }

        /**
         * Behaves the same as the LyricsListView overloads, but for a scroll view.
         */
        public Builder into(LyricsScrollView view) {
            return into(view, null);
        }

        public Builder into(LyricsScrollView view, MediaController.MediaPlayerControl mediaController) {
            valvotia.getAnimationControl()
                    .setMediaPlayerControl(mediaController);
            view.setValvotia(valvotia);
            return self();
        }

        /**
         * Uses the same maxCount and index keys as the artist search builder.
         */
        public Builder limit(int limit) {
            return put(KEY_MAX_COUNT, limit);
        }

        public Builder skip(int skip) {
            return put(KEY_INDEX, skip);
        }

        public Builder sort(String sort) {
            return put(KEY_SORT, sort);
        }

        public Builder ascending() {
            return sort("1");
        }

        public Builder descending() {
            return sort("2");
        }

        /**
         * The option follows whatever key getLastKey reports, covering title, artist, album, free
         * word and poster name. For example, setTitle("x").matchPartial() stores "1" under
         * opt_title when getLastKey returns key_title. Other keys, such as key_isrc, are ignored.
         */
        private Builder setOptionForKey(String option) {
            String key = getLastKey();
            if (key == null) {
                return self();
            }

            switch (key) {
                case KEY_TITLE:
                    setTitleOption(option);
                    break;

                case KEY_ARTIST:
                    setArtistOption(option);
                    break;

                case KEY_ALBUM:
                    setAlbumOption(option);
                    break;

                case KEY_FREEWORD:
                    setPhraseOption(option);
                    break;

                case KEY_POST_USER_NAME:
                    setUserNameOption(option);
                    break;

                default:
                    break;
            }

            return self();
        }

        public Builder matchForward() {
            return setOptionForKey("0");
        }

        public Builder matchPartial() {
            return setOptionForKey("1");
        }

        public Builder matchExact() {
            return setOptionForKey("2");
        }

        /**
         * Gives the generic base builder its concrete Builder type, so inherited put calls chain
         * without casts.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public SearchRequest build() {
            return new SearchRequest(this);
        }
    }
}
