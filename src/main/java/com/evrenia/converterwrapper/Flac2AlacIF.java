/*
 * Callback interface that the native FLAC-to-ALAC converter is given, so it can report progress as
 * a percentage.
 */
package com.evrenia.converterwrapper;

public interface Flac2AlacIF {
    void onConversionProgress(int percent);
}
