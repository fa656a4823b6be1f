/*
 * Cancel listener that clears the owning activity's mStarted flag when the dialog is cancelled, so
 * the start button accepts another press.
 */
package com.evrenia.playlist;

import android.content.DialogInterface;

class DuplicateDismissListener implements DialogInterface.OnCancelListener {
    final DuplicateDialogRunnable owner;

    DuplicateDismissListener(DuplicateDialogRunnable owner) {
        this.owner = owner;
    }

    public void onCancel(DialogInterface dialog) {
        this.owner.activity.mStarted = false;
    }
}
