/*
 * Click listener that clears the owning activity's mStarted flag, so the activity's start button
 * accepts the next press again.
 */
package com.evrenia.playlist;

import android.content.DialogInterface;

class CancelDuplicateListener implements DialogInterface.OnClickListener {
    final DuplicateDialogRunnable owner;

    CancelDuplicateListener(DuplicateDialogRunnable owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dlg, int id) {
        this.owner.activity.mStarted = false;
    }
}
