/*
 * Defines an empty leanback Row subtype with no fields or behavior of its own.
 */
package com.evrenia.tv.models;

import androidx.leanback.widget.Row;

public class TrackListHeader extends Row {

    public TrackListHeader() {
        super();
    }
}
