/*
 * Binds the AudioEncode calls to native FLAC code that writes .flac files with MIME type
 * audio/x-flac.
 */
package com.evrenia.encoder;

public class FLACEncode extends AudioEncode {

    static {
        // Both libraries are loaded once at class initialization, flac before flac-enc. Neither
        // failure is caught, so a missing library makes the first use of this class throw.
        System.loadLibrary("flac");
        System.loadLibrary("flac-enc");
    }

    @Override
    public native void init(String outFilePath, int sampleRate, int tag_mode);

    @Override
    public native void uninit();

    @Override
    public native void encode(byte[] buffer, boolean eofflg);

    @Override
    public native void setmeta(String title, String artist, String album, String genre, String composer, String comment, int year, int total, int track, int disctotal, int discno, String track_ary, String disc_ary);

    @Override
    public native void tagmodify(String album, String artist, String albumartist, String track, String title, String genre, String year, String discnumber, String disctotal);

    public static native String GetMetaItem(String tag, int index);

    @Override
    public String getExt() {
        return "flac";
    }

    @Override
    public String getMimeType() {
        return "audio/x-flac";
    }
}
