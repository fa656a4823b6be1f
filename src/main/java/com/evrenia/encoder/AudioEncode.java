/*
 * Common contract for audio encoders: init, encode, uninit, two tag-writing calls, and the file
 * extension and MIME type. What each int and boolean argument means is left to each native
 * subclass.
 */
package com.evrenia.encoder;

public abstract class AudioEncode {

    public abstract void init(String mp3PathName, int sampleRate, int bitRate);

    public abstract void uninit();

    public abstract void encode(byte[] buffer, boolean fMoreflg);

    public abstract void setmeta(String title, String artist, String album, String genre, String composer, String comment, int year, int total, int track, int disctotal, int disc, String trackPath, String discPath);

    public abstract void tagmodify(String album, String artist, String albumartist, String track, String title, String genre, String year, String disc, String discTotal);

    public abstract String getExt();

    public abstract String getMimeType();
}
