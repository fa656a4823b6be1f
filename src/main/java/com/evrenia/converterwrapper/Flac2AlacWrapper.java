/*
 * Declares native FLAC-to-ALAC conversion for either a single file or parallel arrays of input and
 * output paths, with a Flac2AlacIF receiving progress and a separate stop call.
 */
package com.evrenia.converterwrapper;

public class Flac2AlacWrapper {

    static {
        // There is no try/catch here, so a missing library makes class initialization fail and the
        // error reaches the first caller.
        System.loadLibrary("alac");
        System.loadLibrary("flac");
        System.loadLibrary("flac2alac");
    }

    public static native int start(Flac2AlacIF callback, String[] in, String out[]);
    public static native int start(Flac2AlacIF callback, String in, String out);
    public static native int stop();

}
