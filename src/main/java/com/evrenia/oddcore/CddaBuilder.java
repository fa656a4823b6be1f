/*
 * Binds Java calls to native functions in the CddaBuilder library; the static block loads it when
 * the class initialises, before any native method runs.
 */
package com.evrenia.oddcore;

public class CddaBuilder {
    /**
     * A missing library makes loadLibrary throw UnsatisfiedLinkError, failing class
     * initialisation.
     */
    static
    {
        System.loadLibrary("CddaBuilder");
    }
    public native int OpenDisc(String DeviceName, String MacAdrStr, boolean isPartialWrite);
    public native int StartTrack(int trackNo);
    public native int WriteData(byte[] buffer , int size);
    public native int EndTrack();
    public native int EndWrite();
    public native void CloseDisc();
    public native int ExecuteNormalize();
    public native int GetNormalizeTotal();
    public native int GetNormalizedCount();
}
