package com.evrenia.cddb;

/**
 * Album data of one lookup result, with one CddbTrackInfo per track. jacket tells whether the cover
 * was saved to files/jacket.jpeg. CFreeDB keeps its category in artist and the disc id in discNo.
 */
public class CddbAlbumInfo
{
	public String title;
	public String artist;
	public boolean compilation;
	public boolean jacket;
	public int discTotal;
	public int discNo;
	public CddbTrackInfo[] tracks;

	public int numTrack()
	{
		return tracks == null ? 0 : tracks.length;
	}
}
