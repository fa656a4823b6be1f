/*
 * Thread that converts a batch of files with a single Flac2AlacWrapper call, forwarding progress
 * and the final return code to convertIF.
 */
package com.evrenia.codecconverter;

import com.evrenia.converterwrapper.Flac2AlacIF;
import com.evrenia.converterwrapper.Flac2AlacWrapper;

import java.util.ArrayList;

class ConvertFiles extends Thread implements Flac2AlacIF {

	CodecConverterIF convertIF;
	ArrayList<String> inFileNames;
	ArrayList<String> outFileNames;
	
	@Override
	public void run() {
		super.run();
		
		// Both arrays are filled by input index, so the output list must hold at least as many
		// names as the input list.
		String[] inArr = new String[inFileNames.size()];
		String[] outArr = new String[outFileNames.size()];
		
		for(int i=0; i<inFileNames.size(); i++) {
			inArr[i] = inFileNames.get(i);
			outArr[i] = outFileNames.get(i);
		}
		
		// The listener passed here is a new, unstarted instance, used only to forward progress to
		// the same convertIF.
		int ret = Flac2AlacWrapper.start(new ConvertFiles(convertIF, inFileNames, outFileNames), inArr, outArr);
		convertIF.onStatus(ret);
	}
	
	public ConvertFiles(CodecConverterIF convertIF, ArrayList<String> inFileNames, ArrayList<String> outFileNames) {
		this.convertIF = convertIF;
		this.inFileNames = inFileNames;
		this.outFileNames = outFileNames;
	}
	
	@Override
	public void onConversionProgress(int progress) {
		convertIF.onProgress(progress);
	}


}
