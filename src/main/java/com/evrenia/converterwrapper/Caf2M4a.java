/*
 * Declares the Java entry points of a native CAF-to-M4A encoder that takes an output sample rate
 * and bit rate, with or without tag values. It also offers a native stop call, and its single
 * library is loaded once when the class initializes.
 */
package com.evrenia.converterwrapper;

import android.util.Log;

public class Caf2M4a {

    static {
        // Here a failed load is logged and swallowed, so a missing library only shows up as
        // UnsatisfiedLinkError when a native method is first called.
        try {
            System.loadLibrary("caf2m4a");
        } catch (Error e) {
            Log.d("Restore","Load lib caf2m4a.so");
            e.printStackTrace();
        }

    }

    public static native int startCaf2M4a(String in, String out, int sampleRate, int bitRate);

    /**
     * Unlike Alac2Flac, the year goes in as a String here, and a trailing boolean flag is also
     * passed to the native side.
     */
    public static native int startCaf2M4aWithMeta(String in,
                                                  String out,
                                                  int sampleRate,
                                                  int bitRate,
                                                  String _title,
                                                  String _artist,
                                                  String _album,
                                                  String _albumartist,
                                                  String _genre,
                                                  String _composer,
                                                  String _comment,
                                                  String _year,
                                                  int _track,
                                                  int _tracktotal,
                                                  int _disc,
                                                  int _disctotal,
                                                  boolean isoptimize );



    /**
     * Takes no arguments, so it applies to whatever conversion the native library is running.
     */
    public static native int stopCaf2M4a();
}
