package jp.wellavio.sdcardlib.presenters.dialog;

import android.content.Intent;

/**
 * Told when the user agrees to give write access to the SD card: the caller starts the given
 * document-tree intent and keeps the tree it gets back (SDPreference).
 */
public interface SDCardListener {
    void onSDWriteRequireOverLollipop(Intent intent);
}
