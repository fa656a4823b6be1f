/*
 * One row of the iine table as an object. It is built either from ContentValues keyed by the COL
 * names or from a Parcel. It is written back to a Parcel field by field so it can travel between
 * Android components.
 */
package com.evrenia.explanation;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Iine implements Parcelable {
    public static final String TAG = "IineHelper";

    public static final String TABLE_NAME = "iine";
    public static final String TABLE_NAME_OMISSION = "d";

    /**
     * Names are in the table's column order. The ContentValues constructor reads them by index, so
     * the order here and there must stay the same.
     */
    public static final List<String> COL = Collections.unmodifiableList(new LinkedList<String>() {{
        add("kind");
        add("trackTitle");
        add("trackAlbum");
        add("trackAlbumArtist");
        add("trackArtist");
        add("trackNo");
        add("trackDiscNo");
        add("pushCount");
        add("lastDatetime");
        add("sendFlg");
        add("kcd");
        add("namecd");
    }});

    public Integer kind;
    public String trackTitle;
    public String trackAlbum;
    public String trackAlbumArtist;
    public String trackArtist;
    public Integer trackNo;
    public Integer trackDiscNo;
    public Integer pushCount;
    public Integer lastDatetime;
    public Integer sendFlg;
    public String kcd;
    public String namecd;

    /**
     * A missing key leaves the field null. A value stored under another type, such as a Long for
     * kind, throws ClassCastException at its cast.
     */
    public Iine(ContentValues cv) {
        this.kind = (Integer) cv.get(COL.get(0));
        this.trackTitle = (String) cv.get(COL.get(1));
        this.trackAlbum = (String) cv.get(COL.get(2));
        this.trackAlbumArtist = (String) cv.get(COL.get(3));
        this.trackArtist = (String) cv.get(COL.get(4));
        this.trackNo = (Integer) cv.get(COL.get(5));
        this.trackDiscNo = (Integer) cv.get(COL.get(6));
        this.pushCount = (Integer) cv.get(COL.get(7));
        this.lastDatetime = (Integer) cv.get(COL.get(8));
        this.sendFlg = (Integer) cv.get(COL.get(9));
        this.kcd = (String) cv.get(COL.get(10));
        this.namecd = (String) cv.get(COL.get(11));
    }

    /**
     * Leaves every field null for the caller to fill.
     */
    public Iine() { }

    /**
     * Reads in exactly the order writeToParcel writes, so any change to one must be made to the
     * other.
     */
    private Iine(Parcel in) {
        // readValue paired with writeValue keeps a null Integer null, which readInt could not
        // carry.
        kind = (Integer) in.readValue(Integer.class.getClassLoader());
        trackTitle = in.readString();
        trackAlbum = in.readString();
        trackAlbumArtist = in.readString();
        trackArtist = in.readString();
        trackNo = (Integer) in.readValue(Integer.class.getClassLoader());
        trackDiscNo = (Integer) in.readValue(Integer.class.getClassLoader());
        pushCount = (Integer) in.readValue(Integer.class.getClassLoader());
        lastDatetime = (Integer) in.readValue(Integer.class.getClassLoader());
        sendFlg = (Integer) in.readValue(Integer.class.getClassLoader());
        kcd = in.readString();
        namecd = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR; the framework calls it to rebuild Iine objects and
     * arrays.
     */
    public static final Creator<Iine> CREATOR = new Creator<Iine>() {
        @Override
        public Iine createFromParcel(Parcel in) {
            return new Iine(in);
        }

        @Override
        public Iine[] newArray(int size) {
            return new Iine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Integers go through writeValue, which tags the type and allows null. Strings go through
        // writeString, which also allows null.
        dest.writeValue(kind);
        dest.writeString(trackTitle);
        dest.writeString(trackAlbum);
        dest.writeString(trackAlbumArtist);
        dest.writeString(trackArtist);
        dest.writeValue(trackNo);
        dest.writeValue(trackDiscNo);
        dest.writeValue(pushCount);
        dest.writeValue(lastDatetime);
        dest.writeValue(sendFlg);
        dest.writeString(kcd);
        dest.writeString(namecd);
    }
}
