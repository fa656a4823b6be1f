/*
 * Builds one upload request for the RAPS API and hands its parts to RapsCommunicateBase through
 * the overridden getters: an XML body, the endpoint URL, the host and port, and the local file to
 * send. The XML body and the file size are read from the same File object, so both reflect its
 * length at call time. The three-argument-shorter constructor leaves bOption false, so no option
 * element is written. The longer constructor also stores offset, mtime and overwrite and sets
 * bOption true, so getRequest writes them as an option element before the path.
 */
package jp.wellavio.rapscommunicate.communicate;

import android.util.Xml;

import java.io.File;
import java.io.StringWriter;

import jp.wellavio.rapscommunicate.ContentInfo;
import jp.wellavio.rapscommunicate.ShareData;

import org.xmlpull.v1.XmlSerializer;

public class UploadContentFileRapsCommnicate extends RapsCommunicateBase {
	
	private String mSessionId = null;
	private String mFullPath = null;
	private String mOverwrite = null;
	private File mLocalFile =null;
	private String mHost = null;
	private String mPort = null;
	private String mOffset = null;
	/**
	 * Set only by the constructors and read only by getRequest; when false, mOffset, mTime and
	 * mOverwrite stay null and are never written.
	 */
	private boolean bOption = false;
    private String mTime = null;
	
	public UploadContentFileRapsCommnicate(String host, String port, String session, String path,File file){
		mHost = host;
		mPort = port;
		mSessionId = session;
		mFullPath = path;
		mLocalFile = file;
		bOption = false;
	}
	
	public UploadContentFileRapsCommnicate(String host, String port, String session, String path,File file, String offset, String time, String overwrite){
		mHost = host;
		mPort = port;
		mSessionId = session;
		mFullPath = path;
        mTime = time;
		mLocalFile = file;
		mOverwrite = overwrite;
		mOffset = offset;
		bOption = true;
	}

	@Override
	protected String getRequest() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "request");
			serializer.attribute("", "type", "upload");
			serializer.attribute("", "session", mSessionId);

			// addlen is the local file's length in bytes at the moment the request is built,
			// written as decimal text; File.length gives 0 for a file that does not exist.
			serializer.attribute("", "addlen", Long.toString(mLocalFile.length()));
			if(bOption)
			{
				serializer.startTag("", "option");
				serializer.attribute("", "offset", mOffset);
				serializer.attribute("", "mtime", mTime);
				serializer.attribute("", "overwrite", mOverwrite);
				serializer.endTag("", "option");
			}
			serializer.startTag("", "path");
			// The stored path gets one leading slash, so "docs/a.txt" becomes "/docs/a.txt".
			serializer.text("/"+mFullPath);
			serializer.endTag("", "path");
			serializer.endTag("", "request");
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return writer.toString();
	}


	@Override
	protected String getRequestUrl(){
		if(ShareData.getInstance().getIsSSL()) {
			return "https://"+mHost+":"+mPort+"/raps/api.cgi";
		}else {
			return "http://"+mHost+":"+mPort+"/raps/api.cgi";
		}
	}


	@Override
	protected File getRequestFile() {
		return mLocalFile;
	}
	
	@Override
	protected int getPort() {
		// The port is kept as text and converted on each call; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(mPort);
	}
	
	@Override
	protected String getHost() {
		return mHost;
	}

	@Override
	public long getFileSize() {
		// Uses the second element that ContentInfo.get4ProgressSize returns for a start of 0 and
		// the full local file length.
		return ContentInfo.get4ProgressSize(0L, mLocalFile.length())[1];
	}

	@Override
	protected String getRequestHeader() {
		return null;
	}

	@Override
	protected String getRequestParameter() {
		return null;
	}
}
