/*
 * Wraps the native "ISO" library, loaded once in the static initializer. A load failure is only
 * logged, so any native call would then fail at run time.
 */
package com.evrenia.backuprestore.backup;

import android.util.Log;

public class ISOWriter {

    static {
        try {
            System.loadLibrary("ISO");
        } catch (Error e) {
            Log.d("XXX", "XXX");
            e.printStackTrace();
        }
    }

    public native int init(String dest);

    public native int registerFile(String path, String iso_path);

    public native int writeISO(String dest, String volid);

    public native int readBuffer(int size, int offset, byte[] buf);

    public native int finalizeISO();

    public native int getISOSector();
}
