/*
 * Per-track record of string metadata, including the ISRC.
 */
package com.evrenia.cddb;

public class CddbTrackInfo
{
	public String gnid;
	public String artist;
	public String title;
	public String genre;
	public String year;
	public String gnxd;
	public String isrc;
}
