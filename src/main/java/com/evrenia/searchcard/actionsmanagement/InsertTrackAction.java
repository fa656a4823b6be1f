/*
 * Records an insertion by wrapping the tracks and type in a StackItem and copying them into the
 * inherited fields. getTrackItems then returns them for the back stack to join.
 */
package com.evrenia.searchcard.actionsmanagement;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.searchcard.AddSongFragment;

import java.util.List;

public class InsertTrackAction extends Action {

    @Override
    public void execute(List <TrackData> data,
                        AddSongFragment.FragmentType type) {

        mStackItem = new StackItem();
        mStackItem.setType(type);
        mStackItem.setTrackItem(data);

        mTrackItems = mStackItem.getTrackItem();
        mType = mStackItem.getType();

    }

    @Override
    public void unExecute() {

        // Only reloads the fields; the tracks leave the visible list because the controller lowers
        // its pointer.
        mTrackItems = mStackItem.getTrackItem();
        mType = mStackItem.getType();
    }
}
