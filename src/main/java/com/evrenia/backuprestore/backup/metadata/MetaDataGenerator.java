/*
 * Background task that walks every track row from NasContentsDB and reads tags from each audio
 * file. It writes each track's metadata JSON, encrypted by ShareContentEncDec, to a numbered .DAT
 * file and any embedded cover art to a .jpg, both in a tmp folder under the app's external files
 * directory. One MediaMetadataRetriever is shared: doInBackground sets its data source per track,
 * MetaDataModel and getArtworkFile read from it, and it is released when the loop ends or free
 * space runs low. Each track written without an exception yields one BackupTrackModel.
 */
package com.evrenia.backuprestore.backup.metadata;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.evrenia.network.NasContentsDB;
import com.evrenia.util.MiscFunc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class MetaDataGenerator extends AsyncTask<Void, Integer, List<BackupTrackModel>> {
	private Context mContext;
	private MediaMetadataRetriever mMediaMetadataRetriever;
	private File tmpDir;
	
	public MetaDataGenerator(Context context) {
		this.mContext = context;
		this.mMediaMetadataRetriever = new MediaMetadataRetriever();
		
		File appDir = mContext.getExternalFilesDir(null);
		tmpDir = new File(appDir +"/tmp");
		// File.delete removes only an empty directory, so files from an earlier run can remain
		// here and be overwritten by name.
		if (tmpDir.exists()) {
			tmpDir.delete();
		}
		tmpDir.mkdirs();
	}
	
	@Override
	protected List<BackupTrackModel> doInBackground(Void... params) {
		List<BackupTrackModel> list = new ArrayList<BackupTrackModel>();
		NasContentsDB db = new NasContentsDB(mContext);
		List<BackupTrackInfo> tracks = db.getBackupTrackInfo(null);
		int count = 1;
		for (int i= 0; i < tracks.size(); i++) {
			if (isCancelled()) {
				break;
			}
			
			// stop when less than 10 MB of storage is left for the metadata files
			if (MiscFunc.GetStorageFreeSize(tmpDir.getAbsolutePath()) < 1024 * 1024 * 10) {
				// Below 10,485,760 bytes free the task returns null instead of the partial list;
				// files already written stay in tmpDir.
				releaseRetriever();
				return null;
			}
			
			// Reports (index, total) before each track, so the first call is (0, n); the final (n,
			// n) follows the loop.
			publishProgress(new Integer[]{i, tracks.size()});
			
			BackupTrackInfo track = tracks.get(i);
			// count advances even when the track later fails, so .DAT numbers can have gaps.
			File metadataFile = new File(tmpDir, (count++) +".DAT");
			FileOutputStream fileStream = null;
			try {
				// Must run before the MetaDataModel and getArtworkFile calls, which both read the
				// file set here.
				mMediaMetadataRetriever.setDataSource(track.LocalDir + "/" + track.LocalFile);
				fileStream = new FileOutputStream(metadataFile);
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileStream, "UTF-8");
				// A non-numeric duration throws NumberFormatException, which the
				// IllegalArgumentException catch below handles by skipping this track.
				String metaData = new MetaDataModel(track, mMediaMetadataRetriever).getTrackMetadata();
				String cypher =  ShareContentEncDec.enContent(metaData);
				outputStreamWriter.write(cypher);
				outputStreamWriter.close();

				// Uses the zero-based loop index, not count, so the image name does not match the
				// .DAT number; only the model pairs them.
				String artworkFile = getArtworkFile(i);
				BackupTrackModel model = new BackupTrackModel(metadataFile.getAbsolutePath(), artworkFile, track.LocalDir+"/"+track.LocalFile);
				list.add(model);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} finally {
				if (fileStream != null) {
					try {
						fileStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		publishProgress(new Integer[]{tracks.size(), tracks.size()});
		releaseRetriever();
		return list;
	}

	private void releaseRetriever() {
		try {
			mMediaMetadataRetriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the retriever's embedded picture as "<index>_<millis>.jpg" and returns its path, or
	 * null when there is no picture or the write throws; the timestamp keeps names distinct
	 * because tmpDir may not be emptied.
	 */
	private String getArtworkFile(int index) {
		OutputStream file = null;
		String imgPath = null;
		try {
			byte[] artwork = mMediaMetadataRetriever.getEmbeddedPicture();
			if (artwork == null) return null;
			
			imgPath = new File(tmpDir, index + "_" + System.currentTimeMillis() +".jpg").getAbsolutePath();
			file = new FileOutputStream(imgPath);
			file.write(artwork);
		}catch (Exception e) {
			e.printStackTrace();
			imgPath = null;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return imgPath;
	}
}
