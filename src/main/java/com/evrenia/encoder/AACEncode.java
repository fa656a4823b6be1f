/*
 * Binds the AudioEncode calls to native AAC code that writes .m4a files with MIME type audio/mp4.
 * The static block loads the native libraries once, when the class is initialized.
 */
package com.evrenia.encoder;

public class AACEncode extends AudioEncode {

    static {
        System.loadLibrary("voaac");
        // The neon library is optional: any Exception or Error while loading it, such as
        // UnsatisfiedLinkError, is swallowed. A failure to load either of the other two libraries
        // aborts class initialization.
        try{
            System.loadLibrary("voaac-neon");
        }catch (Exception e){

        }catch (Error e){

        }

        System.loadLibrary("aac-enc");
    }

    @Override
    public native void init(String file, int bitrate, int gain);

    @Override
    public native void uninit();

    @Override
    public native void encode(byte[] buffer, boolean eof);

    @Override
    public native void setmeta(String title, String artist, String album, String genre, String composer, String comment, int year, int total, int track, int disctotal, int discno, String track_ary, String disc_ary);

    @Override
    public native void tagmodify(String album, String artist, String albumartist, String track, String title, String genre, String year, String discnumber, String disctotal);

    public static native String GetMetaItem(String tag,int item);

    @Override
    public String getExt() {
        return "m4a";
    }

    @Override
    public String getMimeType() {
        return "audio/mp4";
    }
}
