/*
 * Holds a snapshot of player state and current-track metadata as a Parcelable so it can be passed
 * between components or processes. writeToParcel flattens the fields in a fixed order, and the
 * private Parcel constructor, reached through CREATOR, reads them back in exactly that order.
 * Booleans travel as ints: true is written as 1, and any nonzero value reads back as true.
 */
package com.evrenia.player;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * 再生情報格納クラス。
 */
public class AudioPlayInfo implements Parcelable {

	/**
	 * The fields are public and mutable. The int fields use -1 to mean not yet known; mPlaying
	 * starts true while the other flags start false.
	 */
	public boolean mStarted = false;
	public boolean mPlaying = true;
	public boolean mStopped = false;
	public boolean mInTransition = false;
	public String mInTransitionMessage;
	public boolean mRemoteLinkPlaying = false;
	public String mPath = null;
	public String mMetaAlbum = null;
	public String mMetaArtist = null;
	public String mMetaTitle = null;
	public int mDuration = -1;
	public int mCurPos = -1;
	public String mPlaylistTitle = null;
	public int mTotalTrack = -1;
	public int mCurTrack = -1;
	public int mCurTrackNo = -1;
	public String mMetaAlbumArtist = null;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(mStarted ? 1 : 0);
		parcel.writeInt(mPlaying ? 1 : 0);
		parcel.writeInt(mStopped ? 1 : 0);
		parcel.writeInt(mInTransition ? 1 : 0);
		parcel.writeString(mInTransitionMessage);
		parcel.writeInt(mRemoteLinkPlaying ? 1 : 0);
		parcel.writeString(mPath);
		parcel.writeString(mMetaAlbum);
		parcel.writeString(mMetaArtist);
		parcel.writeString(mMetaTitle);
		parcel.writeInt(mDuration);
		parcel.writeInt(mCurPos);
		parcel.writeInt(mTotalTrack);
		parcel.writeInt(mCurTrack);
		// mMetaAlbumArtist is written before mCurTrackNo and mPlaylistTitle, not in declaration
		// order. The reading constructor must keep this same sequence, or every later value lands
		// in the wrong field.
		parcel.writeString(mMetaAlbumArtist);
		parcel.writeInt(mCurTrackNo);
		parcel.writeString(mPlaylistTitle);
	}

	public AudioPlayInfo() {
	}

	public static final Parcelable.Creator<AudioPlayInfo> CREATOR = new Parcelable.Creator<AudioPlayInfo>() {
		public AudioPlayInfo createFromParcel(Parcel parcel) {
			return new AudioPlayInfo(parcel);
		}

		public AudioPlayInfo[] newArray(int size) {
			return new AudioPlayInfo[size];
		}
	};

	private AudioPlayInfo(Parcel parcel) {
		mStarted = (parcel.readInt() != 0);
		mPlaying = (parcel.readInt() != 0);
		mStopped = (parcel.readInt() != 0);
		mInTransition = (parcel.readInt() != 0);
		mInTransitionMessage = parcel.readString();
		mRemoteLinkPlaying = (parcel.readInt() != 0);
		mPath = parcel.readString();
		mMetaAlbum = parcel.readString();
		mMetaArtist = parcel.readString();
		mMetaTitle = parcel.readString();
		mDuration = parcel.readInt();
		mCurPos = parcel.readInt();
		mTotalTrack = parcel.readInt();
		mCurTrack = parcel.readInt();
		mMetaAlbumArtist = parcel.readString();
		mCurTrackNo = parcel.readInt();
		mPlaylistTitle = parcel.readString();
	}

}
