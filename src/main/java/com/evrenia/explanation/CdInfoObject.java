/*
 * Builds a tree of public-field objects from a JSON response by hand, with the same nesting as
 * AlbumsInforResponse: Album, then Result, then Song, with Artist lists under both Result and
 * Song. The constructor stores the response, creates the empty list and parses at once, so data is
 * non-null right after construction. Each lookup is wrapped on its own: a missing key or
 * wrong-typed value prints a stack trace and leaves that field null or 0, and a bad array element
 * is skipped. Parsing therefore never throws a JSONException, and a partial response still yields
 * whatever could be read.
 */
package com.evrenia.explanation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdInfoObject {

    private JSONObject jsResponse = null;
    /**
     * Public and mutable. parse only appends, so the list keeps the order of the data array.
     */
    public List<Album> data = null;

    public CdInfoObject(JSONObject response) {
        jsResponse = response;
        data = new ArrayList<>();
        parse();
    }

    private void parse() {

        // A null response leaves data empty rather than null.
        if(jsResponse == null) {
            return;
        }

        JSONArray jary = null;
        try {
            // A missing or non-array data key is caught here, which leaves jary null and data
            // empty.
            jary = jsResponse.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(jary != null && jary.length() > 0) {

            JSONObject jobj = null;

            for(int i = 0; i < jary.length(); i++) {

                try {
                    jobj = jary.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // jobj lives outside the loop, so this reset stops a failed element from
                    // adding the previous element's Album again.
                    jobj = null;
                }

                if(jobj != null) {
                    Album album = new Album(jobj);
                    data.add(album);
                }
            }
        }
    }

    /**
     * These are inner classes, not static ones: each instance keeps a reference to its
     * CdInfoObject, and code outside needs an instance to create one.
     */
    public class Album {

        public String search_album;
        public String search_artist;
        public List<Result> results = new ArrayList<>();

        public Album(JSONObject obj) {

            if(obj != null) {
                try { search_artist = obj.getString("search_artist"); } catch (JSONException e) { e.printStackTrace(); }
                try { search_album  = obj.getString("search_album"); } catch (JSONException e) { e.printStackTrace(); }

                try {
                    // A missing results key throws to the outer catch and leaves results empty,
                    // but search_artist and search_album are still kept.
                    JSONArray jary = obj.getJSONArray("results");

                    if(jary != null && jary.length() > 0) {

                        for(int i = 0; i < jary.length(); i++) {

                            try {
                                // A non-object element fails in getJSONObject before a Result is
                                // built, so only that element is skipped.
                                Result result = new Result(jary.getJSONObject(i));
                                results.add(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class Result {

        public String titlenm;
        public String titlenmk;
        public String kcd;
        public String released;         // read from "releasedt"
        public int albumflg;
        public int kumisu;
        public int ltdflg;
        public String shinpucomment;
        public List<Artist> artists = new ArrayList();
        public List<Song> songs     = new ArrayList();

        /**
         * Each of the eight scalar reads stands alone, so one missing key never blocks the others.
         * Ints left unread stay 0, which a caller cannot tell apart from a real 0.
         */
        public Result(JSONObject obj) {

            if(obj != null) {
                try { kcd            = obj.getString("kcd"); } catch (JSONException e) { e.printStackTrace(); }
                try { titlenm        = obj.getString("titlenm"); } catch (JSONException e) { e.printStackTrace(); }
                try { titlenmk       = obj.getString("titlenmk"); } catch (JSONException e) { e.printStackTrace(); }
                try { albumflg       = obj.getInt("albumflg"); } catch (JSONException e) { e.printStackTrace(); }
                try { kumisu         = obj.getInt("kumisu"); } catch (JSONException e) { e.printStackTrace(); }
                try { ltdflg         = obj.getInt("ltdflg"); } catch (JSONException e) { e.printStackTrace(); }
                try { released       = obj.getString("releasedt"); } catch (JSONException e) { e.printStackTrace(); }
                try { shinpucomment  = obj.getString("shinpucomment"); } catch (JSONException e) { e.printStackTrace(); }

                JSONArray jary = null;
                try {jary = obj.getJSONArray("artists");} catch (JSONException e) {e.printStackTrace(); }

                if(jary != null && jary.length() > 0) {
                    for(int i = 0; i < jary.length(); i++) {
                        Artist artist = null;
                        try {
                            JSONObject jsonObject = jary.getJSONObject(i);
                            artist = new Artist(jsonObject);
                            this.artists.add(artist);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reset before the second lookup: if songs is missing, the exception leaves jary
                // untouched, and without this reset the artists array would be read again as
                // songs.
                jary = null;
                try { jary = obj.getJSONArray("songs"); } catch (JSONException e) { e.printStackTrace(); }

                if(jary != null && jary.length() > 0) {

                    for(int i = 0; i < jary.length(); i++) {

                        try {
                            Song song = new Song(jary.getJSONObject(i));
                            this.songs.add(song);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads its artists from the singular key artist, unlike Result, which reads artists.
     */
    public class Song {

        public String kcd;
        public int    discno;
        public int    trackno;
        public String songnm;
        public String songnmk;
        public String comment;
        public List<Artist> artists = new ArrayList();

        public Song(JSONObject obj) {
            if(obj != null) {
                try { kcd     = obj.getString("kcd"); } catch (JSONException e) { e.printStackTrace(); }
                try { discno  = obj.getInt("discno"); } catch (JSONException e) { e.printStackTrace(); }
                try { trackno = obj.getInt("trackno"); } catch (JSONException e) { e.printStackTrace(); }
                try { songnm  = obj.getString("songnm"); } catch (JSONException e) { e.printStackTrace(); }
                try { songnmk = obj.getString("songnmk");  } catch (JSONException e) { e.printStackTrace(); }
                try { comment = obj.getString("comment");  } catch (JSONException e) { e.printStackTrace(); }

                JSONArray jary = null;

                try { jary = obj.getJSONArray("artist"); } catch (JSONException e) { e.printStackTrace(); }

                if(jary != null && jary.length() > 0) {
                    JSONObject jobj = null;

                    for(int i = 0; i < jary.length(); i++) {
                        try {
                            jobj = jary.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The same reset as in parse, so a bad element does not add the
                            // previous Artist a second time.
                            jobj = null;
                        }

                        if(jobj != null) {
                            Artist artist = new Artist(jobj);
                            this.artists.add(artist);
                        }
                    }
                }

            }
        }
    }

    public class Artist {

        public String namecd;
        public String namenm;
        public String namenmk;
        public String namenme;
        public String profile;
        public String actnm;

        /**
         * A null object leaves all six strings null. Each key is read on its own, so a partial
         * artist record keeps the fields it has.
         */
        public Artist(JSONObject obj) {
            if(obj != null) {
                try { namecd = obj.getString("namecd"); } catch (JSONException e) { e.printStackTrace();}
                try { namenm = obj.getString("namenm"); } catch (JSONException e) { e.printStackTrace();}
                try { namenmk = obj.getString("namenmk"); } catch (JSONException e) { e.printStackTrace();}
                try { namenme = obj.getString("namenme");  } catch (JSONException e) { e.printStackTrace(); }
                try { profile = obj.getString("profile"); } catch (JSONException e) { e.printStackTrace(); }
                try { actnm   = obj.getString("actnm");   } catch (JSONException e) { e.printStackTrace();}
            }
        }
    }
}
