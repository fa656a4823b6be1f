/*
 * Holds one track's metadata plus values that are also used for search-card entries and list
 * sorting. The fields are public and read or written directly by other code. TrackDataSorter uses
 * Title, Artist, Album, AlbumArtist, the kana fields and ReleaseDate to build sort keys. It stores
 * a temporary key in SortInfo and a parsed date in ReleaseDateTime. Two TrackData objects count as
 * equal when they have the same album, artist, title and track number, whatever their other fields
 * hold.
 */
package com.evrenia.cdcreater.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Map;

public class TrackData implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int SOURCE_LOCAL = 0;
	public static final int SOURCE_NAS = 1;
	public static final int SOURCE_MEDIA = 2;
	public static final int SOURCE_LOCAL_MEDIA = 3;
	public static final int SOURCE_NONE = 4;

	public int ArtistAlbumCount;
	public String Album;
	public int Duration;

	public String SongCardID;

	public String Title;
	public String Artist;
	public String AlbumArtist;

	public String AlbumArtistId;
	public long AlbumId = -1L;
	/**
	 * The media artist id (MediaStore ARTIST_ID, or artist.ms_artist_id of the library DB).
	 */
	public long ArtistId;
	public String DBAlbumId;
	public String DBArtistId;

	public String DBAlbumArtistId;
	public String DBTrackId;

	public int DBSearchCardId;

	public String TrackId;
	public String MediaTrackId;
	public int TrackNo;
	public boolean Compilation = false;
	public int Year;
	public int CardType;
	public String Artwork;
	public String ReleaseDate;
    /**
     * Filled by TrackDataSorter.sortByReleaseDate from the yyyyMMdd form of ReleaseDate. If
     * parsing fails, it keeps whatever value it held before.
     */
    public Date ReleaseDateTime;

	public int ArtistTrackCount;
	public int ArtistDuration;
	public int AlbumTrackCount;
	public int AlbumDuration;

	public Map<Long, String> CompilationIds;

	public String Kana;
	public String Kcd;
	public String CDJorunalSongRelease;
	public String CDJorunalArtistKana;
	public String CDJorunalAlbumReleaseDate;
	public String CDJorunalTitleKana;

	public String nasFilePath;
	public String localFilePath;
	public String mediaFilePath;

	public String nasDirPath;
	public String localDirPath;
	public String mediaDirPath;

	/**
	 * Used by toString only when SectionNameStr is empty.
	 */
	public char SectionName;
	public String SectionNameStr;

	/**
	 * Set only for the duration of a TrackDataSorter sort and reset to null afterwards. The
	 * sorter's comparator reads it, so every element must have it set before comparing.
	 */
	public TrackDataSorter.SortInfo SortInfo;

	public BitSet sources;

	public boolean Checked = false;

	public String SearchCard;
	public String SearchCardDate;

	public boolean isAddNewCardBtn = false;

	public boolean IsAvailable = true;

	public String UserArtistKana;
	public String UserTitleKana;
	public String UserAlbumReleaseDate;
	public String UserSongRelease;
	public String userInputKana;
	public String mediaPath;


    public ArrayList<String> mListArtistId;
	public ArrayList<Long> mListMSAlbumId;
	public ArrayList<String> mListTrackArtistId;

	/**
	 * Creates empty id lists and an empty BitSet, so callers can add to them without null checks.
	 */
	public TrackData() {
		mListArtistId = new ArrayList<>();
		mListMSAlbumId = new ArrayList<>();
		mListTrackArtistId = new ArrayList<>();
		sources = new BitSet();
	}

	public TrackData(int pArtistAlbumCount, String pAlbum, int pDuration) {
		mListArtistId = new ArrayList<>();
		mListMSAlbumId = new ArrayList<>();
		mListTrackArtistId = new ArrayList<>();

		this.ArtistAlbumCount = pArtistAlbumCount;
		this.Album = pAlbum;
		this.Duration = pDuration;
	}

	/**
	 * Builds a search-card row, possibly the add-new-card button row, rather than a real track;
	 * the title, artist and album fields stay null.
	 */
	public TrackData(String pSearchCard, int pSongCardId, String pTimeSearchCard, boolean isAddNewCardBtn) {
		mListArtistId = new ArrayList<>();
		mListMSAlbumId = new ArrayList<>();
		mListTrackArtistId = new ArrayList<>();

		this.SearchCard = pSearchCard;
		this.DBSearchCardId = pSongCardId;
		this.SearchCardDate = pTimeSearchCard;
		this.isAddNewCardBtn = isAddNewCardBtn;
	}

	@Override
	public String toString() {
		// Returns the section label, e.g. SectionNameStr "ABC" gives "ABC", while null or "" with
		// SectionName 'B' gives "B".
		return TextUtils.isEmpty(this.SectionNameStr) ? String.valueOf(this.SectionName) : this.SectionNameStr;
	}

	@Override
	public boolean equals(Object o) {
		// Identity rests only on TrackNo, Album, Artist and Title; null fields match only null.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TrackData trackData = (TrackData) o;

		if (TrackNo != trackData.TrackNo) return false;
		if (Album != null ? !Album.equals(trackData.Album) : trackData.Album != null) return false;
		if (Artist != null ? !Artist.equals(trackData.Artist) : trackData.Artist != null)
			return false;
		if (Title != null ? !Title.equals(trackData.Title) : trackData.Title != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, so equal tracks always give equal
		// hash codes.
		int result = Album != null ? Album.hashCode() : 0;
		result = 31 * result + (Artist != null ? Artist.hashCode() : 0);
		result = 31 * result + (Title != null ? Title.hashCode() : 0);
		result = 31 * result + TrackNo;
		return result;
	}
}
