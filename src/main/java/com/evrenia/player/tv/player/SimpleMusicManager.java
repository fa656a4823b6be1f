/*
 * Keeps the list of media items plus a play order over it, and moves a cursor through that order
 * for next and previous navigation. The order lives in mShuffleList as indices into the item list.
 * It is the identity when shuffle is off, and a random permutation that starts with the current
 * item when it is on. mShuffleListIndex is the cursor into that order and mCurrentMediaPosition
 * the item index it maps to; the navigation methods keep both in step. The order is rebuilt only
 * by setShuffleList (or setShuffleMode), so it has to run after the item list changes and before
 * navigating.
 */
package com.evrenia.player.tv.player;

import android.util.Log;

import com.evrenia.tv.models.MediaMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SimpleMusicManager {

    private static final String TAG = SimpleMusicManager.class.getSimpleName();
    public static final int MEDIA_ACTION_NO_REPEAT = 0;
    public static final int MEDIA_ACTION_REPEAT_ONE = 1;
    public static final int MEDIA_ACTION_REPEAT_ALL = 2;

    private int mRepeatState = MEDIA_ACTION_NO_REPEAT;
    /**
     * Slot in mShuffleList that is current, 0..size-1 once the order is built.
     */
    private int mShuffleListIndex = 0;
    private boolean mShuffleMode = false;
    /**
     * Play order: each entry is an index into mMediaItemList, stored as Long, and each index
     * appears once.
     */
    private ArrayList<Long> mShuffleList = new ArrayList<Long>();
    /**
     * Index into mMediaItemList of the current item; the navigation methods set it to
     * mShuffleList.get(mShuffleListIndex).
     */
    private int mCurrentMediaPosition = 0;

    private List<MediaMetaData> mMediaItemList = new ArrayList<>();

    /**
     * The play order starts empty, so setShuffleList has to run after items are added and before
     * positions are moved.
     */
    public SimpleMusicManager(boolean shuffleMode, int repeatState) {
        mShuffleMode = shuffleMode;
        mRepeatState = repeatState;

    }

    public boolean isMediaItemList() {
        return !(mMediaItemList.size() <= 0);
    }

    /**
     * Returns the first matching index, or -1. Each item is tested in turn by equals, then by an
     * equal non-null source path, then by title, album and artist all non-null and equal. The
     * first test that hits ends the search.
     */
    public int findMediaItemPosition(MediaMetaData mediaMetaData) {
        int pos = -1;
        for (int i = 0; i < mMediaItemList.size(); i++) {
            MediaMetaData mediaItemData = mMediaItemList.get(i);
            if (mediaItemData.equals(mediaMetaData)) {
                pos = i;
                Log.i(TAG, "==== findMediaItemPosition(obj):" + pos);
                break;
            }

            if (mediaItemData.getMediaSourcePath() != null && mediaItemData.getMediaSourcePath().equals(mediaMetaData.getMediaSourcePath())) {
                pos = i;
                Log.i(TAG, "==== findMediaItemPosition(path):" + pos);
                break;
            }


            if (mediaItemData.getMediaTitle() != null && mediaItemData.getMediaTitle().equals(mediaMetaData.getMediaTitle())
                    && mediaItemData.getMediaAlbumName() != null && mediaItemData.getMediaAlbumName().equals(mediaMetaData.getMediaAlbumName())
                    && mediaItemData.getMediaArtistName() != null && mediaItemData.getMediaArtistName().equals(mediaMetaData.getMediaArtistName())) {
                pos = i;
                Log.i(TAG, "==== findMediaItemPosition(other):" + pos);
                break;
            }
        }


        return pos;
    }

    /**
     * True when both lists have the same size and, position by position, every non-null field of
     * the incoming item (path, title, album, artist) equals the stored one. Null incoming fields
     * are not compared, and two empty lists count as the same.
     */
    public boolean isSameMediaItemList(List<MediaMetaData> fileList) {
        boolean same = false;
        int pos = -1;
        if (fileList.size() == mMediaItemList.size()) {
            same = true;
            for (int i = 0; i < fileList.size(); i++) {
                MediaMetaData mediaMetaData = fileList.get(i);
                MediaMetaData mediaItemData = mMediaItemList.get(i);
                if (mediaMetaData.getMediaSourcePath() != null && !mediaMetaData.getMediaSourcePath().equals(mediaItemData.getMediaSourcePath())) {
                    same = false;
                    // pos only tags the mismatching field for the log: 1 path, 2 title, 3 album, 4
                    // artist.
                    pos = 1;
                    break;
                }
                if (mediaMetaData.getMediaTitle() != null && !mediaMetaData.getMediaTitle().equals(mediaItemData.getMediaTitle())) {
                    same = false;
                    pos = 2;
                    break;
                }
                if (mediaMetaData.getMediaAlbumName() != null && !mediaMetaData.getMediaAlbumName().equals(mediaItemData.getMediaAlbumName())) {
                    same = false;
                    pos = 3;
                    break;
                }
                if (mediaMetaData.getMediaArtistName() != null && !mediaMetaData.getMediaArtistName().equals(mediaItemData.getMediaArtistName())) {
                    same = false;
                    pos = 4;
                    break;
                }
            }
        }

        Log.i(TAG, "MetaData:" + same + ", pos=" + pos);

        return same;
    }

    /**
     * addmode appends after the existing items; otherwise the list is replaced. The play order is
     * not rebuilt here.
     */
    public void setMediaItemList(List<MediaMetaData> mediaItemList, boolean addmode) {
        if (!addmode) {
            mMediaItemList.clear();
        }
        mMediaItemList.addAll(mediaItemList);
    }

    /**
     * Returns the live internal list, so changes made by the caller act on this manager.
     */
    public List<MediaMetaData> getMediaItemList() {
        return mMediaItemList;
    }

    public MediaMetaData getCurrentMediaItem() {
        // Null when the position is at or past the end, e.g. after the list was replaced by a
        // shorter one.
        if (mMediaItemList != null && mMediaItemList.size() > mCurrentMediaPosition) {
            return mMediaItemList.get(mCurrentMediaPosition);
        }
        return null;
    }

    public MediaMetaData getMediaItem(int position) {
        if (mMediaItemList != null && mMediaItemList.size() > 0) {
            return mMediaItemList.get(position);
        }
        return null;
    }

    /**
     * Peeks at the item in the next order slot without moving the cursor. At the last slot it
     * returns null even with repeat all, since no wrapping is done here.
     */
    public MediaMetaData getNextMediaItem() {
        if (mMediaItemList != null && mMediaItemList.size() > mShuffleListIndex + 1 && mShuffleList.size() > mShuffleListIndex + 1) {
            int nextPos = mShuffleList.get(mShuffleListIndex + 1).intValue();
            return mMediaItemList.get(nextPos);
        }
        return null;
    }

    public int getCurrentMediaPosition() {
        return mCurrentMediaPosition;
    }

    public void setCurrentMediaPosition(int position) {
        mCurrentMediaPosition = position;
    }

    public void setShuffleList() {
        mShuffleList.clear();
        mShuffleListIndex = 0;
        int arraylength = mMediaItemList.size();
        if (mShuffleMode) {
            Random rand = new Random();
            for (int i = 0; i < arraylength; ) {
                // nextInt(3n) gives 0..3n-1, and minus one gives -1..3n-2. Java's remainder keeps
                // the sign, so -1 stays -1 and the check below rejects it; e.g. n=4, draw 0 gives
                // -1 (rejected) and draw 5 gives 0. Duplicates are redrawn, so the loop ends only
                // after all n indices are placed.
                int value = (rand.nextInt(arraylength * 3) - 1) % arraylength;  //generate -1 to arraylength-1
                Long numLong = new Long(value);
                if (value >= 0 && !mShuffleList.contains(numLong)) {
                    mShuffleList.add(numLong);
                    i++;
                }
            }
            // The Long argument selects remove(Object), which removes that value rather than the
            // slot at that index. The current item is then put first: n=3, current 2, [1,2,0]
            // becomes [1,0] and then [2,1,0], with the cursor at slot 0.
            mShuffleList.remove(new Long(mCurrentMediaPosition));
            mShuffleList.add(0, new Long(mCurrentMediaPosition));
        } else {
            for (int i = 0; i < arraylength; i++) {
                mShuffleList.add(new Long(i));
            }
            // Without shuffle the order is the identity, so the cursor slot equals the item index.
            mShuffleListIndex = mCurrentMediaPosition;
        }
        Log.i(TAG, "Info" + "/position=" + mCurrentMediaPosition + ", mShuffleListIndex=" + mShuffleListIndex);
    }

    public void setShuffleMode(boolean shuffle) {
        mShuffleMode = shuffle;
        setShuffleList();
    }

    public boolean getShuffleMode() {
        return mShuffleMode;
    }

    public void setRepeatState(int state) {
        mRepeatState = state;
    }

    public int getRepeatState() {
        return mRepeatState;
    }

    /**
     * Moves to the first slot. In shuffle mode that is the item setShuffleList put at the front;
     * otherwise it is item 0.
     */
    public void initPosition() {
        mShuffleListIndex = 0;
        if (mShuffleList.isEmpty()) {
            mCurrentMediaPosition = 0;
        } else {
            mCurrentMediaPosition = mShuffleList.get(mShuffleListIndex).intValue();
        }
    }

    /**
     * At the last slot it wraps to slot 0 when continued is true or repeat is all; otherwise it
     * returns false and changes nothing. Repeat one is not handled here. Example: order [2,0,1] at
     * slot 2, continued false, no repeat, returns false.
     */
    public boolean nextPosition(boolean continued) {
        boolean flag = true;
        if (mShuffleListIndex == mShuffleList.size() - 1) {
            if (continued || getRepeatState() == MEDIA_ACTION_REPEAT_ALL) {
                mShuffleListIndex = 0;
                mCurrentMediaPosition = mShuffleList.get(mShuffleListIndex).intValue();
            } else {
                flag = false;
            }
        } else {
            mShuffleListIndex++;
            mCurrentMediaPosition = mShuffleList.get(mShuffleListIndex).intValue();
        }

        return flag;
    }

    /**
     * Mirror of nextPosition: from slot 0 it wraps to the last slot under the same condition.
     */
    public boolean previousPosition(boolean continued) {
        boolean flag = true;
        if (mShuffleListIndex == 0) {
            if (continued || getRepeatState() == MEDIA_ACTION_REPEAT_ALL) {
                mShuffleListIndex = mShuffleList.size() - 1;
                mCurrentMediaPosition = mShuffleList.get(mShuffleListIndex).intValue();
            } else {
                flag = false;
            }
        } else {
            mShuffleListIndex--;
            mCurrentMediaPosition = mShuffleList.get(mShuffleListIndex).intValue();
        }

        return flag;

    }

    public boolean isLastPosition() {
        return mShuffleListIndex == (mShuffleList.size() - 1);
    }
}
