package com.evrenia.codecconverter;

import android.os.AsyncTask;

import com.evrenia.converterwrapper.Flac2AlacIF;
import com.evrenia.converterwrapper.Flac2AlacWrapper;

/**
 * Converts one file through Flac2AlacWrapper on an AsyncTask background thread, forwarding
 * progress to convertIF and the final return code to onStatus.
 */
class ConversionFileTask extends AsyncTask<Void, Void, Void> implements Flac2AlacIF {
	
	CodecConverterIF convertIF;
	String inFileName;
	String outFileName;
	
	public ConversionFileTask(CodecConverterIF convertIF, String inFileName, String outFileName) {
		this.convertIF = convertIF;
		this.inFileName = inFileName;
		this.outFileName = outFileName;
	}
	
	@Override
	public void onConversionProgress(int progress) {
		convertIF.onProgress(progress);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// A fresh instance serves as progress listener, and it forwards to the same convertIF;
		// onStatus is called on the background thread.
		int ret = Flac2AlacWrapper.start(new ConversionFileTask(convertIF, inFileName, outFileName), inFileName, outFileName);
		convertIF.onStatus(ret);
		return null;
	}

}
