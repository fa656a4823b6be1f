/*
 * Front end for audio conversion: start with one file pair runs a ConversionFileTask, and start
 * with lists runs a ConvertFiles thread, both reporting progress and status through the shared
 * CodecConverterIF. The metadata methods call Alac2Flac or Caf2M4a directly and return their code
 * after logging whether it was 0.
 */
package com.evrenia.codecconverter;

import android.util.Log;

import com.evrenia.converterwrapper.Alac2Flac;
import com.evrenia.converterwrapper.Caf2M4a;
import com.evrenia.converterwrapper.Flac2AlacWrapper;
import com.evrenia.utils.Utils;

import java.util.ArrayList;

public class CodecConverter {
	/**
	 * Static, so every instance shares it and each constructor replaces the listener for
	 * conversions started afterwards.
	 */
	private static CodecConverterIF converterIF; 
	private ConversionFileTask conversionTask;
	private ConvertFiles executor;
	
	public CodecConverter(CodecConverterIF convertIF) {
		converterIF = convertIF;
	}
	
	public void start(String inFileName, String outFileName) {
		conversionTask = new ConversionFileTask(converterIF, inFileName, outFileName);
		conversionTask.execute();
	}
	
	public boolean start(ArrayList<String> inFileNames, ArrayList<String> outFileNames) {
		// Returns false only when both lists are null.
		if (inFileNames == null && outFileNames == null) {
			return false;
		}
		
		// Without output names, each one is the input name without its extension plus
		// Utils.defaultExt.
		if (outFileNames == null) {
			outFileNames = new ArrayList<String>();
			for(int i = 0; i<inFileNames.size(); i++) {
				outFileNames.add(Utils.getFileNameNoExt(inFileNames.get(i))+ Utils.defaultExt);
			}
		}
		executor = new ConvertFiles(converterIF, inFileNames, outFileNames);
		executor.start();
		return true;
	}
	
	/**
	 * Stops the wrapper and cancels the single-file task if it has not been cancelled yet, with
	 * interruption allowed.
	 */
	public void stop() {
		Flac2AlacWrapper.stop();
		if ((conversionTask != null) && !conversionTask.isCancelled()) {
			conversionTask.cancel(true);
		}
	}
	
	/**
	 * Converts an ALAC file to FLAC with the given metadata.
	 * @return: 0 if successful, others if fail
	 */
	public int startConvertAlac2FlacWithMeta(String inCafFile, String outM4aFile,
			String title,
			String artist,
			String album,
			String albumArtist,
			String genre,
			String year,
			int Sampling_rate, 
			int Sampling_bit, 
			int Chanel, 
			int trackNo, 
			int totalTracks, 
			String artwork_path, 
			String cddb_id){
	
		int ret = Alac2Flac.startAlac2FlacWithMeta(inCafFile, outM4aFile, 
				title,
				artist,
				album,
				albumArtist,
				genre,
				year,
				Sampling_rate, 
				Sampling_bit, 
				Chanel, 
				trackNo, 
				totalTracks, 
				artwork_path, 
				cddb_id);
		
		if(ret == 0) 
			Log.d("PRDCV", "Convert OK");
		else
			Log.d("PRDCV", "Convert Fail");
		
		
		// The native code is returned unchanged; the log only records 0 as success.
		return ret;
	}
	
	/*
	 * Stop Convert ALAC to FLAC
	 * */
	public void stopConvertAlac2Flac(){
		Alac2Flac.stopAlac2Flac();
	}
	
	public int startConvertCaf2M4aWithMeta(String cafPath,  String m4aPath, 
			int sampleRate, int channel, 
			String title, String artist, String album, 
			String albumArtist, String genre, String year, 
			String cddbId, String groupId, 
			int trackNo, int trackCount, 
			int discNo, int discCount, boolean isAddArtwork){
	
		int ret = Caf2M4a.startCaf2M4aWithMeta(cafPath, m4aPath, sampleRate, channel, title, artist, album, albumArtist, genre, year, cddbId, groupId, trackNo, trackCount, discNo, discCount, isAddArtwork);
		
		if(ret == 0) 
			Log.d("PRDCV", "Convert OK");
		else
			Log.d("PRDCV", "Convert Fail");
		
		
		return ret;
	}
	
	public void stopConvertCaf2M4a(){
		Caf2M4a.stopCaf2M4a();
	}
}
