/*
 * Looks up a CD's album and track names on a CDDB text-protocol server over a TCP socket.
 * QueryByTOC builds a disc ID from the table of contents, opens the connection, does the hello and
 * protocol handshake, then sends a query and parses the matches into mFreeDBResults. After a match
 * the socket stays open, so GetDetail can send a read for one chosen match on the same connection;
 * GetDetail then closes the socket whatever the outcome, so it has to follow a QueryByTOC call
 * that found hits. Initialize and Uninitialize do nothing, and the string overload of QueryByTOC
 * always throws.
 */
package com.evrenia.cddb;

import android.util.Log;

import com.evrenia.oddcore.CddaInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class CFreeDB extends CCddb
{
	private static final String TAG = "freedb";

	private Socket mSock = null;
	private BufferedReader mReader = null;
	private BufferedWriter mWriter = null;

	/**
	 * Filled by QueryByTOC and indexed by GetDetail. In each entry, artist holds the word before
	 * the disc ID on the match line and discNo holds that disc ID parsed from hex, not album data.
	 */
	private List<CddbAlbumInfo> mFreeDBResults;
	/**
	 * Taken from the TOC; sizes the track array GetDetail builds, so TTITLE lines beyond this
	 * count are ignored.
	 */
	private int mNumTrack;
	/**
	 * Number of matches; sets the length of the returned title array.
	 */
	private int mNumHit;

	public boolean isGracenote() { return false; }

	public int Initialize()
	{
		return 0;
	}

	public void Uninitialize() {}

	public String[] QueryByTOC(String tocString) throws IOException
	{
		throw new IOException();
	}

	public String[] QueryByTOC(CddaInfo tocInfo) throws IOException
	{
		mFreeDBResults = new ArrayList<CddbAlbumInfo>();
		mNumTrack = tocInfo.numTrack();

        // Disc ID: digit-sum checksum of the track start seconds, summed track lengths and the track count
        int msf, n;
        int checksum = 0;
        int temp = 0;
        int total_sec = 0;

        for (int i = 0; i < tocInfo.tracks.length; i++) {
            // Track start in frames, plus a 150-frame offset, divided by 75 frames per second.
            // Example: start 18000 gives 18150/75 = 242 seconds, and the digit sum is 2+4+2 = 8.
            msf = (tocInfo.tracks[i].start + 150) / 75;
            temp = 0;
            while (msf != 0) {
                temp += (msf % 10);
                msf /= 10;
            }
            checksum += temp;

            // Whole-second track length; end is inclusive, hence +1. Example: start 0, end 17999
            // gives 18150/75 - 150/75 = 242 - 2 = 240.
            n = (tocInfo.tracks[i].end + 1 + 150) / 75 - (tocInfo.tracks[i].start + 150) / 75;
            total_sec += n;
        }

        // % binds tighter than <<, so the top byte is checksum mod 255, total seconds sit above
        // the low byte, and the track count fills the low byte. Example: checksum 10, 240 seconds,
        // 1 track gives 0x0A00F001.
        int discId = (checksum % 255 << 24) | total_sec << 8;
        discId = discId | tocInfo.tracks.length;
        
		try
		{
			mSock = new Socket();
			// A readLine that waits past 5000 ms throws an IOException, which the catch below
			// turns into closing the socket and rethrowing.
			mSock.setSoTimeout(5000);
			mSock.connect(new InetSocketAddress("freedb.freedb.org",8880));
			mReader = new BufferedReader(new InputStreamReader(mSock.getInputStream()));
			mWriter = new BufferedWriter(new OutputStreamWriter(mSock.getOutputStream()));

			// The status codes in the greeting, hello and proto replies are only logged, not
			// checked.
			String recv = mReader.readLine();
			Log.d(TAG, "recv : " + recv);

			mWriter.write("cddb hello test hostname.com cdreco_android 1.0\r\n");
			mWriter.flush();
			Log.d(TAG, "send : cddb hello");
			
			recv =  mReader.readLine();
			Log.d(TAG, "recv : " + recv);

			mWriter.write("proto 6\r\n");
			mWriter.flush();
			Log.d(TAG, "send : proto 6");

			recv =  mReader.readLine();
			Log.d(TAG, "recv : " + recv);

            // Query line: the 8-hex-digit disc ID, the track count, each track's frame offset
            // rebased to the first track plus leadIn, then the total length in seconds. Example:
            // leadIn 150 with tracks at 0 and 18000 sends offsets 150 and 18150.
            String str = String.format("cddb query %08x ", discId);
 
            str += String.format("%d ", tocInfo.tracks.length);
            for (int i = 0; i < tocInfo.numTrack(); i++)
                str += String.format("%d ", tocInfo.tracks[i].start - tocInfo.tracks[0].start + tocInfo.leadIn);

            // Example: leadIn 150, first start 0, last end 35999 gives 36150/75 = 482 seconds.
            str += String.format("%d\r\n", (tocInfo.leadIn - tocInfo.tracks[0].start + tocInfo.tracks[tocInfo.numTrack() - 1].end + 1) / 75);
			
			mWriter.write(str);
			mWriter.flush();
			Log.d(TAG, "send : " + str);
			
			recv =  mReader.readLine();
			Log.d(TAG, "recv : " + recv);

			// A single match reads "200 category discid title". The title starts 10 characters
			// after the space that follows the word at index 1, which skips that space, 8 hex
			// digits and one more space: in "200 rock 0a00f001 X" that space is at 8, so the title
			// begins at 18.
			if(recv.startsWith("200 "))
			{
				String[] words = recv.split(" ");
				mNumHit = 1;
				CddbAlbumInfo item = new CddbAlbumInfo();
				item.title = recv.substring(recv.indexOf(" ", 4) + 10);
				item.artist = new String(words[1]);
				item.discNo = (int)Long.parseLong(words[2],16); 
				mFreeDBResults.add(item);
			}
			else if(recv.startsWith("210 ") || recv.startsWith("211 "))
			{
				mNumHit = 0;
				while(true)
				{
					recv = mReader.readLine();
					String words[] = recv.split(" ");
					if(words[0].equals("."))
						break;
					mNumHit++;
					CddbAlbumInfo item = new CddbAlbumInfo();
					item.title = recv.substring(recv.indexOf(" ") + 10);
					item.artist = new String(words[0]);
					item.discNo = (int)Long.parseLong(words[1],16);
					mFreeDBResults.add(item);
				}
			}
			else if(recv.startsWith("202 "))
			{
				// No match: the socket is closed and a zero-length array is returned.
				mNumHit = 0;
				mSock.close();
			}
			else
			{
				mSock.close();
				return null;
			}
		}
		catch (UnknownHostException e)
		{
			mSock.close();
			throw new IOException();
		} catch (IOException e) {
			mSock.close();
			throw e;
		}

		// Titles keep the order of mFreeDBResults, so a position in this array is the index
		// GetDetail takes.
		String[] name = new String[mNumHit];
		for(int i=0; i<mNumHit; i++)
		{
			name[i] = mFreeDBResults.get(i).title;
		}

		return name;
	}

	public CddbAlbumInfo GetDetail(int index) throws IOException 
	{
		CddbAlbumInfo output = new CddbAlbumInfo();
		
		try
		{
			// Reuses the category word and prints the stored disc ID back in hex.
			String str = String.format("cddb read %s %x\r\n", mFreeDBResults.get(index).artist,mFreeDBResults.get(index).discNo);
			mWriter.write(str);
			mWriter.flush();
			Log.d(TAG, "send : " + str);
			String recv = mReader.readLine();
			Log.d(TAG, "recv : " + recv);
			if(recv.startsWith("210 "))
			{
				// The reply carries no set or cover data here, so fixed single-disc values are
				// used.
				output.compilation = false;
				output.discTotal = 1;
				output.discNo = 1;
				output.jacket = false;
				output.tracks = new CddbTrackInfo[mNumTrack];
				for(int i=0; i<mNumTrack; i++)
					output.tracks[i] = new CddbTrackInfo(); 
				while(true)
				{
					recv = mReader.readLine();
					// Lines starting with # and EXT lines are dropped before the end check and are
					// not logged.
					if(recv.startsWith("#") || recv.startsWith("EXT")) continue;
					Log.d(TAG, "recv : " + recv);
					if(recv.startsWith(".")) break;
					
					// The value splits at the first " / " into artist and title; without that
					// separator the whole value becomes the artist and the title is empty.
					if(recv.startsWith("DTITLE="))
					{
						int start = recv.indexOf("=") + 1;
						int index2 = recv.indexOf(" / ");
						if(index2 >= 0)
						{
							output.artist = recv.substring(start, index2);
							output.title = recv.substring(index2 + 3);
						}
						else
						{
							output.artist = recv.substring(start);
							output.title = "";
						}
					}
				
					// A TTITLEn key can appear on several lines; the values are appended so a long
					// title is joined again. Each track copies whatever album artist has been
					// parsed at that point, and genre and year start out empty.
					for(int i=0; i<mNumTrack; i++)
					{
						if(recv.startsWith(String.format("TTITLE%d=", i)))
						{
							if(output.tracks[i].title == null)
								output.tracks[i].title = new String(recv.substring(recv.indexOf("=") + 1));
							else
								output.tracks[i].title += new String(recv.substring(recv.indexOf("=") + 1));
							output.tracks[i].artist = output.artist;
							if(output.tracks[i].genre == null)
								output.tracks[i].genre = "";
							if(output.tracks[i].year == null)
								output.tracks[i].year = "";
						}
					}

					// Genre and year apply to every track and overwrite those empty defaults.
					if(recv.startsWith("DGENRE="))
					{
						int start = recv.indexOf("=") + 1;
						for(int i=0; i<mNumTrack; i++)
						{
							output.tracks[i].genre = recv.substring(start);
						}
					}
					if(recv.startsWith("DYEAR="))
					{
						int start = recv.indexOf("=") + 1;
						for(int i=0; i<mNumTrack; i++)
						{
							output.tracks[i].year = recv.substring(start);
						}
					}
				}
				return output;
			}
		}
		catch (UnknownHostException e)
		{
			throw new IOException();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			mSock.close();
		}

		// Reached only when the read reply is not 210; the socket is still closed by the finally
		// block.
		return null;
	}
}
