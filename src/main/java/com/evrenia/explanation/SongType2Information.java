package com.evrenia.explanation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * CD Journal's answer to a song's artists (type 2): {data: [{actnm, namecd, namenmd}]}, the part
 * each artist plays, its code and its name.
 */
public class SongType2Information {

    public static class InfoType2Song {
        public String actnm;
        public String namecd;
        public String namenmd;

        InfoType2Song(JSONObject obj) {
            actnm = obj.optString("actnm", null);
            namecd = obj.optString("namecd", null);
            namenmd = obj.optString("namenmd", null);
        }
    }

    /** Never null; empty when the answer has no usable "data" array. */
    private final List<InfoType2Song> listData = new ArrayList<>();

    public SongType2Information(JSONObject response) {
        JSONArray jary = response == null ? null : response.optJSONArray("data");
        for (int i = 0; jary != null && i < jary.length(); i++) {
            try {
                listData.add(new InfoType2Song(jary.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public List<InfoType2Song> getListData() {
        return listData;
    }
}
