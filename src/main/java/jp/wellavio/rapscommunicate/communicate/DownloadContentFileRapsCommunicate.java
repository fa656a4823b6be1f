/*
 * Builds a RAPS download request for one remote file and holds the local target file, expected
 * size and progress flag that the getters return. The nine-argument constructor adds an option
 * element with offset and maxsize for a partial read, while the seven-argument one requests just
 * the path. setForciblyHttp lets a caller switch to plain HTTP even when ShareData has TLS
 * enabled.
 */
package jp.wellavio.rapscommunicate.communicate;

import android.util.Xml;

import java.io.File;
import java.io.StringWriter;

import jp.wellavio.rapscommunicate.ShareData;

import org.xmlpull.v1.XmlSerializer;

public class DownloadContentFileRapsCommunicate extends RapsCommunicateBase {

	private boolean forciblyHttp = false;
	private String mHost;
	private String mPort;
	private String mSessionId;
	private String mFullPath;
	private long mFileSize;
	private File mLocalFile;
	private boolean mHasProgress;
	private String mOffset;
	private String mMaxsize;
	/**
	 * True only for the offset/maxsize constructor; it decides whether getRequest writes the
	 * option element.
	 */
	private boolean bOption;

	public DownloadContentFileRapsCommunicate(String host, String port, String sessionId, String fullPath, long fileSize, File localFile, String offset, String maxsize, boolean hasProgress) {
		this.mHost = host;
		this.mPort = port;
		this.mSessionId = sessionId;
		this.mFullPath = fullPath;
		this.mHasProgress = hasProgress;
		this.mFileSize = fileSize;
		this.mLocalFile = localFile;
		this.mOffset = offset;
		this.mMaxsize = maxsize;
		bOption = true;
	}
	public DownloadContentFileRapsCommunicate(String host, String port, String sessionId, String fullPath, long fileSize, File localFile, boolean hasProgress) {
		this.mHost = host;
		this.mPort = port;
		this.mSessionId = sessionId;
		this.mFullPath = fullPath;
		this.mHasProgress = hasProgress;
		this.mLocalFile = localFile;
		this.mFileSize = fileSize;
		bOption = false;
	}
	
	@Override
	protected String getRequest() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			serializer.setOutput(stringWriter);
			serializer.startDocument("UTF-8", Boolean.valueOf(true));
			serializer.startTag("", "request");
			serializer.attribute("", "type", "download");
			serializer.attribute("", "session", mSessionId);
			// The option element goes before path. For example, offset "4096" with maxsize "4096"
			// yields <option offset="4096" maxsize="4096" /> followed by <path>.
			if(bOption)
			{
				serializer.startTag("", "option");
				serializer.attribute("", "offset", mOffset);
				serializer.attribute("", "maxsize", mMaxsize);
				serializer.endTag("", "option");
			}
			serializer.startTag("", "path");
			serializer.text("/" + mFullPath);
			serializer.endTag("", "path");
			serializer.endTag("", "request");
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
		}
		return stringWriter.toString();
	}

	@Override
	protected String getRequestParameter() {
		// A hand-built request string without the option element, so it carries no offset or
		// maxsize even when bOption is true.
		String parameter = "";
		parameter += "<request type=\"download\" session=\"" + mSessionId + "\">";
		parameter += "<path>/" + mFullPath + "</path>";
		parameter += "</request>";
		
		return parameter;
	}

	@Override
	protected String getRequestUrl() {
		boolean isSsl = ShareData.getInstance().getIsSSL();

		String url = "";
		// Uses https only when TLS is on and has not been overridden; forciblyHttp starts false.
		// The same mPort is used for either scheme.
		if(isSsl && forciblyHttp == false) {
			url = "https://";
		} else {
			url = "http://";
		}
		
		url += mHost + ":" + mPort + "/raps/api.cgi";

		return url;
	}

	@Override
	public String getHost() {
		return this.mHost;
	}

	@Override
	public int getPort() {
		// parseInt throws NumberFormatException on a non-numeric port.
		return Integer.parseInt(this.mPort);
	}

	@Override
	protected String getRequestHeader() {
		return "download";
	}

	@Override
	public long getFileSize() {
		// Returned as given at construction; nothing here checks it against the local file.
		return this.mFileSize;
	}

	@Override
	public boolean getHasProgress() {
		return this.mHasProgress;
	}

	@Override
	public File getLocalFile() {
		return this.mLocalFile;
	}
	/**
	 * 強制的にhttp接続でやり取りする.
	 * @param bl boolean
	 */
	public void setForciblyHttp(boolean bl) {
		forciblyHttp = bl;
	}

}
