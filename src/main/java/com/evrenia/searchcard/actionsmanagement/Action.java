/*
 * Base type for a track-list change that can be undone. execute records the given tracks and
 * fragment type into the protected fields, unExecute reverses it, and the getters expose what was
 * recorded.
 */
package com.evrenia.searchcard.actionsmanagement;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.searchcard.AddSongFragment;

import java.util.List;

public abstract class Action {

    protected List <TrackData> mTrackItems;
    protected AddSongFragment.FragmentType mType;
    /**
     * Holds the recorded tracks and type, so unExecute can reload the fields from it.
     */
    protected StackItem mStackItem;


    public List <TrackData> getTrackItems() {
        return mTrackItems;
    }

    public AddSongFragment.FragmentType getType() {
        return mType;
    }

    public abstract void execute(List <TrackData> data,
                                 AddSongFragment.FragmentType type);

    public abstract void unExecute();

}
