/*
 * Declares the Java entry points of a native ALAC-to-FLAC converter, which takes an input and
 * output file name plus tag values to write into the result. The static block loads three native
 * libraries in order the first time the class is used, and a separate native call is offered to
 * stop a conversion.
 */
package com.evrenia.converterwrapper;

import android.util.Log;

public class Alac2Flac {

    static {
        // A load failure is only logged, so the class still initializes and any later native call
        // throws UnsatisfiedLinkError instead. Once one load fails, the libraries after it in this
        // block are not loaded.
        try {
            System.loadLibrary("alac");
            System.loadLibrary("flac");
            System.loadLibrary("alac2flac");
        } catch (Error e) {
            Log.d("Restore","Load lib alac2flac.so");
            e.printStackTrace();
        }

    }



    /**
     * Text tags are passed as strings and the track, disc and year values as ints; the meaning of
     * the int result is defined on the native side.
     */
    public static native int startAlac2FlacWithMeta(String _in_filename,
                                                    String _out_filename,
                                                    String _title,
                                                    String _artist,
                                                    String _album,
                                                    String _albumartist,
                                                    String _genre,
                                                    String _composer,
                                                    int _tracknum,
                                                    int _trackcnt,
                                                    int _discnum,
                                                    int _disccnt,
                                                    int _year,
                                                    String _comment,
                                                    String _lyrics
                                                    );

    public static native int stopAlac2Flac();
}
