/*
 * Carries one playlist entry's path, tags and artwork reference as a Parcelable. writeToParcel
 * writes it out, and the private Parcel constructor rebuilds it through CREATOR, reading the
 * fields in the same order they were written.
 */
package com.evrenia.player;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * 再生情報を格納したクラス。
 */
public class AudioPlayItem implements Parcelable {

	public String mPath = null;
	public String mAlbum = null;
	public String mArtist = null;
	public String mTitle = null;
	public String mJacket = null;
	/**
	 * These three start as empty strings rather than null, but a null written to the parcel reads
	 * back as null.
	 */
	public String albumDBId = "";
	public String msAlbumId = "";
	public String mAlbumArtist = "";

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mPath);
		parcel.writeString(mAlbum);
		parcel.writeString(mArtist);
		parcel.writeString(mTitle);
		parcel.writeString(mJacket);
		parcel.writeString(albumDBId);
		parcel.writeString(msAlbumId);
		parcel.writeString(mAlbumArtist);
	}

	public AudioPlayItem() {
	}

	public static final Parcelable.Creator<AudioPlayItem> CREATOR = new Parcelable.Creator<AudioPlayItem>() {
		public AudioPlayItem createFromParcel(Parcel parcel) {
			return new AudioPlayItem(parcel);
		}

		public AudioPlayItem[] newArray(int size) {
			return new AudioPlayItem[size];
		}
	};

	/**
	 * Reads in write order, so a new field must be added at the same position in both methods.
	 */
	private AudioPlayItem(Parcel parcel) {
		mPath = parcel.readString();
		mAlbum = parcel.readString();
		mArtist = parcel.readString();
		mTitle = parcel.readString();
		mJacket = parcel.readString();
		albumDBId = parcel.readString();
		msAlbumId = parcel.readString();
		mAlbumArtist = parcel.readString();
	}

}
