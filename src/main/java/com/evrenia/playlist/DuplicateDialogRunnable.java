/*
 * Holds the UpDownloadActivity reference that the duplicate-dialog listeners reach through.
 */
package com.evrenia.playlist;

public class DuplicateDialogRunnable {
    UpDownloadActivity activity;
}
