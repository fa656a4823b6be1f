package com.valvotia.android.sdk;

import java.util.ArrayList;

/**
 * A page of artists from the lyrics service: how many matched, how many this page holds, and the
 * list's name, date and period of validity as the service gives them.
 */
public final class ArtistList extends ArrayList<Artist> {
    public String name;
    public String date;
    public int matchedCount;
    public int returnedCount;
    public String startDate;
    public String endDate;

    public static ArtistList empty() {
        return new ArtistList();
    }
}
