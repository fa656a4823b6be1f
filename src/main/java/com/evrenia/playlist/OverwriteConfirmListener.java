/*
 * Click listener that runs the transfer again for the stored track list, passing overWriteCheck as
 * true. It calls download or upload according to the activity's mIsDownload flag.
 */
package com.evrenia.playlist;

import android.content.DialogInterface;

import java.util.ArrayList;

class OverwriteConfirmListener implements DialogInterface.OnClickListener {
    final DuplicateDialogRunnable owner;
    final ArrayList tracks;

    OverwriteConfirmListener(DuplicateDialogRunnable owner, ArrayList arrayList) {
        this.owner = owner;
        this.tracks = arrayList;
    }

    public void onClick(DialogInterface dlg, int id) {
        if (this.owner.activity.mIsDownload) {
            this.owner.activity.onItemDownloadClick(this.tracks, true);
        } else {
            this.owner.activity.onItemUploadClick(this.tracks, true);
        }
    }
}
