/*
 * Holds one action's track list and fragment type as a plain pair, which InsertTrackAction sets
 * and then reads back.
 */
package com.evrenia.searchcard.actionsmanagement;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.searchcard.AddSongFragment;

import java.util.List;

public class StackItem {

    private List <TrackData> trackItem;
    private AddSongFragment.FragmentType type;


    public List <TrackData> getTrackItem() {
        return trackItem;
    }

    public void setTrackItem(List <TrackData> trackItems) {
        // Stores the reference given, so later changes to the caller's list show through here.
        this.trackItem = trackItems;
    }

    public AddSongFragment.FragmentType getType() {
        return type;

    }

    public void setType(AddSongFragment.FragmentType from) {
        this.type = from;
    }
}
