package com.evrenia.cddb;

import android.util.Log;

import com.evrenia.oddcore.CddaInfo;

import java.io.IOException;

/**
 * Results come back as newline-separated text that GNSDK writes into a 64 KiB buffer.
 */
public class CGracenote extends CCddb
{
	private final static String TAG = "CGracenote";
	private String mWorkPath;
	private int mHitCount;
	private GNSDK gnsdk;
	
	public CGracenote(String workPath)
	{
		gnsdk = new GNSDK();
		mHitCount = 0;
		mWorkPath = workPath;
	}

	public boolean isGracenote() { return true; }

	public int Initialize() throws IOException
	{
		Log.d(TAG, "Initialize");
		int ret = gnsdk.Initialize(mWorkPath);
		// -2 becomes an IOException. Any other negative code is returned unchanged.
		if(ret < 0)
		{
			if(ret == -2)
				throw new IOException();
			return ret;
		}
		mHitCount = 0;
		return 0;
	}

	public void Uninitialize()
	{
		gnsdk.Uninitialize();
		mHitCount = 0;
	}

	public String[] QueryByTOC(CddaInfo tocInfo) throws IOException
	{
		return QueryByTOC(tocInfo.GetTOCString());
	}

	public String[] QueryByTOC(String tocString) throws IOException
	{
		byte[] buf = new byte[64 * 1024];

		Log.d(TAG, "QueryByTOC(" + tocString + ")");
		int hitCount = gnsdk.QueryByTOC(tocString, buf);
		if(hitCount < 0)
		{
			if(hitCount == -2)
				throw new IOException();
			return null;
		}
		String str = new String(buf).split("\u0000", 2)[0];
		String[] words = str.split("\n");

		// Line 0 holds the hit count and replaces the native return value, followed by one name
		// per line. For example, "2\nA\nB" gives {"A", "B"}.
		hitCount = Integer.decode(words[0]);
		String[] names = new String[hitCount];

		int index = 1;
		for(int i=0; i<hitCount; i++)
			names[i] = words[index++];

		// This bounds the index that GetDetail accepts.
		mHitCount = hitCount;
		return names;
	}

	public CddbAlbumInfo GetDetail(int index) throws IOException
	{
		byte[] buf = new byte[64 * 1024];

		Log.d(TAG, "GetDetail(" + index + ")");
		if(index < 0 || index >= mHitCount)
			return null;
		int detailSize = gnsdk.GetDetail(index, buf);
		if(detailSize < 0)
		{
			if(detailSize == -2)
				throw new IOException();
			return null;
		}
		String str = new String(buf).split("\u0000", 2)[0];
		String[] words = str.split("\n");

		CddbAlbumInfo output = new CddbAlbumInfo();

		// Lines come in a fixed order: title, artist, compilation, disc total, disc number,
		// jacket, track count, then four lines per track. The flags are true only for "1".
		int index2 = 0;
		output.title = words[index2++];
		output.artist = words[index2++];
		output.compilation = words[index2++].equals("1");
		output.discTotal = Integer.parseInt(words[index2++]);
		output.discNo = Integer.parseInt(words[index2++]);
		output.jacket = words[index2++].equals("1");
		
		int numTrack = Integer.decode(words[index2++]);
		output.tracks = new CddbTrackInfo[numTrack];
		for(int i=0; i<numTrack; i++)
		{
			output.tracks[i] = new CddbTrackInfo();
			output.tracks[i].title = words[index2++];
			output.tracks[i].artist = words[index2++];
			output.tracks[i].genre = words[index2++];
			output.tracks[i].year = words[index2++];
		}
		return output;
	}
}
