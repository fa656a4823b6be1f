/*
 * Builds an ArtistList from the JSON result: the list's name and dates (null when absent), its
 * artists in array order, and its two counts.
 */
package com.valvotia.android.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads a list of artists: the list's fields beside "artists" [{order, artistId, artistName}]. */
final class ArtistListParser extends ResponseParser<ArtistList> {
    @Override
    ArtistList parseResult(JSONObject json) throws JSONException {
        ArtistList list = new ArtistList();
        list.name = json.optString("name", null);
        list.date = json.optString("date", null);
        list.startDate = json.optString("startDate", null);
        list.endDate = json.optString("endDate", null);
        JSONArray artists = json.optJSONArray("artists");
        // A missing "artists" array gives an empty list; an element that is not an object makes
        // getJSONObject throw JSONException.
        for (int i = 0; artists != null && i < artists.length(); i++) {
            JSONObject a = artists.getJSONObject(i);
            list.add(new Artist(a.optInt("order"), a.optString("artistId", null), a.optString("artistName", null)));
        }
        // Both counts fall back to the parsed size, so three artists and no count fields give 3
        // and 3.
        list.matchedCount = json.optInt("matchedCount", list.size());
        list.returnedCount = json.optInt("returnedCount", list.size());
        return list;
    }
}
