package com.evrenia.playlist.artisttabs.news;

import com.evrenia.playlist.artisttabs.Entity.ArtistNews;
import com.evrenia.playlist.artisttabs.Entity.BaseResponseEntity;

import java.util.List;

/** CD Journal's reply with an artist's news: {status, data: {results: [...]}}. */
public class ArtistNewsResponseEntity extends BaseResponseEntity {
    private Data data;

    public static class Data {
        private List<ArtistNews> results;

        public List<ArtistNews> getResults() {
            return results;
        }
    }

    public Data getData() {
        return data;
    }
}
