/*
 * Identifies a CD through the Gracenote mobile SDK. Initialize loads the license from an app
 * asset, creates the manager and user, enables SQLite storage and loads a Japanese music locale;
 * it must run first because every lookup uses gnUser. QueryByTOC runs an album lookup from the TOC
 * string, keeps the response in mHitAlbums and returns one "title / artist" label per hit.
 * GetDetail picks a hit from that same response, fetches the full record if needed, maps album and
 * track data into CddbAlbumInfo and downloads the cover to jacket.jpeg in the app's files
 * directory. SDK errors surface as IOException.
 */
package com.evrenia.cddb;

import android.content.Context;
import android.util.Log;

import com.evrenia.oddcore.CddaInfo;
import com.evrenia.util.MiscFunc;
import com.gracenote.gnsdk.GnAlbum;
import com.gracenote.gnsdk.GnAlbumIterator;
import com.gracenote.gnsdk.GnContent;
import com.gracenote.gnsdk.GnContentType;
import com.gracenote.gnsdk.GnDataLevel;
import com.gracenote.gnsdk.GnDescriptor;
import com.gracenote.gnsdk.GnException;
import com.gracenote.gnsdk.GnImageSize;
import com.gracenote.gnsdk.GnLanguage;
import com.gracenote.gnsdk.GnLicenseInputMode;
import com.gracenote.gnsdk.GnList;
import com.gracenote.gnsdk.GnLocale;
import com.gracenote.gnsdk.GnLocaleGroup;
import com.gracenote.gnsdk.GnLookupData;
import com.gracenote.gnsdk.GnManager;
import com.gracenote.gnsdk.GnMusicId;
import com.gracenote.gnsdk.GnRegion;
import com.gracenote.gnsdk.GnResponseAlbums;
import com.gracenote.gnsdk.GnStorageSqlite;
import com.gracenote.gnsdk.GnTrack;
import com.gracenote.gnsdk.GnUser;
import com.gracenote.gnsdk.GnUserStore;
import com.gracenote.gnsdk.IGnSystemEvents;

import java.io.IOException;

public class CGracenoteMobile extends CCddb
{
	private static final String TAG = "CGracenoteMobile";

	private Context mContext = null;
	/**
	 * The latest lookup response: null until the first query and replaced by each query, so
	 * GetDetail indexes refer to the most recent call.
	 */
	private GnResponseAlbums mHitAlbums = null;
	private GnManager gnManager;
	private GnUser gnUser;

	/**
	 * SDK callbacks for when locale or list data needs refreshing. They read gnUser when called,
	 * and failures are only logged because a callback cannot pass them to a caller.
	 */
	class SystemEvents implements IGnSystemEvents 
	{	
		public void localeUpdateNeeded(GnLocale locale) 
		{
			try 
			{
				locale.update(gnUser);
			} 
			catch (GnException e) 
			{
				Log.e(TAG,e.errorCode() + ", " + e.errorDescription() + ", " + e.errorModule());
			}			
		}

		public void systemMemoryWarning(long currentSize, long minimumSize) {}

		public void listUpdateNeeded(GnList list) 
		{
			try 
			{
				list.update(gnUser);
			} 
			catch (GnException e) 
			{
				Log.e(TAG,e.errorCode() + ", " + e.errorDescription() + ", " + e.errorModule());
			}
			
		}
	}

	public boolean isGracenote() { return true; }

	public CGracenoteMobile(Context context)
	{
		mContext = context;
	}


	public int Initialize() throws IOException
	{
		try
		{
			// A missing license gives -1 without an exception; every other failure during setup
			// becomes an IOException.
			String license = MiscFunc.AssetRead(mContext, "gnsdklicense.txt");
			if(license == null)
				return -1;
			gnManager = new GnManager(mContext, license, GnLicenseInputMode.kLicenseInputModeString);
			
			gnManager.systemEventHandler(new SystemEvents());

			GnUserStore userStore = new GnUserStore(mContext);
			String userHandle = "YOUR_CLIENT_ID";
			String userKey = "YOUR_CLIENT_ID_TAG";
			String userId = "CDRECO";

			gnUser = new GnUser(userStore, userHandle, userKey, userId);
			GnStorageSqlite.enable();

			// The Japanese locale for the music group is made the group default, so later lookups
			// use it without naming a locale.
			GnLocale gnLocaleJapan = new GnLocale(GnLocaleGroup.kLocaleGroupMusic, GnLanguage.kLanguageJapanese, GnRegion.kRegionJapan, GnDescriptor.kDescriptorDefault, gnUser);
			gnLocaleJapan.setGroupDefault();
		}
		catch(GnException e)
		{
			Log.e(TAG,e.errorCode() + ", " + e.errorDescription() + ", " + e.errorModule());
			throw new IOException();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new IOException();
		}

		return 0;
	}

	/**
	 * Nothing is released; the manager, user and last response stay in place.
	 */
	public void Uninitialize()
	{
	}

	public String[] QueryByTOC(CddaInfo tocInfo) throws IOException
	{
		return QueryByTOC(tocInfo.GetTOCString());
	}

	public String[] QueryByTOC(String tocString) throws IOException
	{
		try
		{
			GnMusicId musicId = new GnMusicId(gnUser);
			// Content lookup is turned on so album responses also carry content such as the cover
			// art that GetDetail reads.
			musicId.options().lookupData(GnLookupData.kLookupDataContent, true);
			mHitAlbums = musicId.findAlbums(tocString);
			
			// No hits gives null rather than an empty array.
			if (mHitAlbums.resultCount() == 0)
				return null;

			// Filled in iterator order, so position i matches albums().at(i) in GetDetail.
			String[] albumList = new String[(int)mHitAlbums.resultCount()];
			GnAlbumIterator iterator = mHitAlbums.albums().getIterator();
			int index = 0;
			while (iterator.hasNext())
			{
				GnAlbum album = iterator.next();
				String title = album.title().display();
				// Prefers the artist of the matched track and falls back to the album artist when
				// that is empty; the label reads "Title / Artist".
				String artist = album.trackMatched().artist().name().display();
				if(artist.isEmpty())
					artist = album.artist().name().display();
				if(artist != null)
					albumList[index] = String.format("%s / %s", title, artist);
				else
					albumList[index] = String.format("%s", title);
				index++;
			}

			return albumList;
		}
		catch(GnException e)
		{
			e.printStackTrace();
			throw new IOException();
		}
	}

	public CddbAlbumInfo GetDetail(int hitNo) throws IOException
	{
		GnAlbum album;

		if(mHitAlbums == null)
			return null;
		if(hitNo < 0 || hitNo >= mHitAlbums.resultCount())
			return null;

		try
		{
			album = mHitAlbums.albums().at(hitNo).next();
			// A partial hit is looked up again from the album itself, and the first album of that
			// response replaces it.
			if (!album.isFullResult())
			{
				//Partial result: look the album up again to get the full data
				GnMusicId musicId = new GnMusicId(gnUser);
				musicId.options().lookupData(GnLookupData.kLookupDataContent, true);
				album = musicId.findAlbums(album).albums().at(0).next();
			}
	
			String albumTitle = album.title().display();
	
			String albumArtist = album.trackMatched().artist().name().display();
			if(albumArtist.isEmpty())
				albumArtist = album.artist().name().display();
	
			String albumGenre = album.genre(GnDataLevel.kDataLevel_1);
			String albumYear = album.year();
	
			CddbAlbumInfo output = new CddbAlbumInfo();
			output.title = albumTitle;
			output.artist = albumArtist;
			// Compilation is true only when the value ends in "Y".
			output.compilation = album.compilation().endsWith("Y");
			output.discTotal = (int)album.totalInSet();
			output.discNo = (int)album.discInSet();
			output.jacket = false;
	
			// The track count comes from the album record, not from the disc's TOC.
			int trackMaxIndex = (int)album.trackCount();
			output.tracks = new CddbTrackInfo[trackMaxIndex];
	
			for(int trackIndex=0; trackIndex<trackMaxIndex; trackIndex++)
			{
				GnTrack track = album.tracks().at(trackIndex).next();
	
				String trackTitle = track.title().display();
				String trackArtist = track.artist().name().display();
				String trackGenre = track.genre(GnDataLevel.kDataLevel_1);
				String trackYear = track.year();
	
				output.tracks[trackIndex] = new CddbTrackInfo();
				// Each empty track field falls back to the matching album value.
				output.tracks[trackIndex].title = trackTitle.isEmpty() ? albumTitle : trackTitle;
				output.tracks[trackIndex].artist = trackArtist.isEmpty() ? albumArtist : trackArtist;
				output.tracks[trackIndex].genre = trackGenre.isEmpty() ? albumGenre : trackGenre;
				output.tracks[trackIndex].year = trackYear.isEmpty() ? albumYear : trackYear;
				output.tracks[trackIndex].gnid = track.tagId();
				// gnxd is the serialized track with a "GNXD" prefix.
				output.tracks[trackIndex].gnxd = "GNXD" + track.serialize().toString();
			}
			GnContent cover = album.content(GnContentType.kContentTypeImageCover);
			
			// Cover sizes are tried in a fixed order, starting with 720, and the first non-empty
			// URL wins; if all are empty, no download is tried.
			String coverUrl = cover.asset(GnImageSize.kImageSize720).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSizeLarge).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSize450).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSizeMedium).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSize1080).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSizeXLarge).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSize300).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSize220).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSizeSmall).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSize170).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSizeThumbnail).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSize110).url();
			if(coverUrl.isEmpty())
				coverUrl = cover.asset(GnImageSize.kImageSize75).url();
	
			output.jacket = false;
			if(coverUrl.isEmpty() == false)
			{
				try
				{
					MiscFunc.DownloadToFile("http://" + coverUrl, mContext.getFilesDir().toString() + "/jacket.jpeg");
					output.jacket = true;
				}
				catch(Exception e)
				{
					Log.e(TAG, "Download Cover art failed (" + coverUrl + ")");
				}
			}
	
			return output;
		} catch (GnException e) {
			e.printStackTrace();
			throw new IOException();
		}
	}
}
