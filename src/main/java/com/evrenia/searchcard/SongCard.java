package com.evrenia.searchcard;

import com.evrenia.cdcreater.data.TrackData;

/**
 * A song on a search card: the card it is on, where it came from, how it was chosen (card type 1
 * by album, 2 by artist, else by title), its title, album and artist, its place on the card, and
 * the library track it matches.
 */
public class SongCard {
	private int mId;
	private final int mCardId;
	private final String mSourceType;
	private final int mCardType;
	private final String mName;
	private long mOrder;
	private final String mDate;
	private final String mTitle;
	private final String mAlbum;
	private final String mArtist;
	private TrackData mTrack;

	public SongCard(int id, int cardId, String sourceType, int cardType, String name, long order, String date,
			String title, String album, String artist) {
		mId = id;
		mCardId = cardId;
		mSourceType = sourceType;
		mCardType = cardType;
		mName = name;
		mOrder = order;
		mDate = date;
		mTitle = title;
		mAlbum = album;
		mArtist = artist;
	}

	public SongCard(int cardId, String sourceType, int cardType, String name, String title, String album, String artist,
			String date, int order) {
		this(0, cardId, sourceType, cardType, name, order, date, title, album, artist);
	}

	public SongCard(int cardId, String sourceType, int cardType, String name, String title, String album, String artist) {
		this(cardId, sourceType, cardType, name, title, album, artist, null, 0);
	}

	/** A song to look up in the library by its title, album and artist. */
	public SongCard(String title, String album, String artist) {
		this(0, null, 0, title, title, album, artist);
	}

	public int getId() {
		return mId;
	}

	public int getCardId() {
		return mCardId;
	}

	public String getSourceType() {
		return mSourceType;
	}

	public int getCardType() {
		return mCardType;
	}

	public String getName() {
		return mName;
	}

	public long getOrder() {
		return mOrder;
	}

	public void setOrder(long order) {
		mOrder = order;
	}

	public String getDate() {
		return mDate;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public String getArtist() {
		return mArtist;
	}

	public TrackData getTrack() {
		return mTrack;
	}

	public void setTrack(TrackData track) {
		mTrack = track;
	}
}
