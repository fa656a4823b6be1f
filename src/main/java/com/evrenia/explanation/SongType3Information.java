package com.evrenia.explanation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * CD Journal's answer to a song search (type 3): the CDs the song is on,
 * {data: [{kcd, titlenm, songnm, discno, trackno, releasedt, comment, ltdflg}]}.
 */
public class SongType3Information {

    /** One CD a song is on. artistName is filled in by the caller. */
    public static class InfoType3Song {
        public String kcd;
        public String titlenm;
        public String songnm;
        public Integer discno;
        public Integer trackno;
        public String released;
        public String comment;
        public int ltdflg;
        public String artistName;

        InfoType3Song(JSONObject obj) {
            kcd = obj.optString("kcd", null);
            titlenm = obj.optString("titlenm", null);
            songnm = obj.optString("songnm", null);
            discno = obj.has("discno") ? obj.optInt("discno") : null;
            trackno = obj.has("trackno") ? obj.optInt("trackno") : null;
            released = obj.optString("releasedt", null);
            comment = obj.optString("comment", null);
            ltdflg = obj.optInt("ltdflg");
        }
    }

    /** Never null; empty when the answer has no usable "data" array. */
    private final List<InfoType3Song> listData = new ArrayList<>();

    public SongType3Information(JSONObject response) {
        JSONArray jary = response == null ? null : response.optJSONArray("data");
        for (int i = 0; jary != null && i < jary.length(); i++) {
            try {
                listData.add(new InfoType3Song(jary.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public List<InfoType3Song> getListData() {
        return listData;
    }
}
