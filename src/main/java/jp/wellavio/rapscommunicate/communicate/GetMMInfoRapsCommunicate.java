/*
 * Builds the getmminfo request. The constructor stores the host, port, session id and path.
 * getRequest turns them into a UTF-8 XML request element with type and session attributes and a
 * path child. getRequestUrl picks http or https from the ShareData SSL flag, and the remaining
 * overrides give RapsCommunicateBase the host, an integer port, the header name, no parameter and
 * a file size of zero.
 */
package jp.wellavio.rapscommunicate.communicate;

import android.util.Xml;

import java.io.StringWriter;

import jp.wellavio.rapscommunicate.ShareData;

import org.xmlpull.v1.XmlSerializer;

public  class GetMMInfoRapsCommunicate extends RapsCommunicateBase {
	//*************************************************************************
	//Member vartiables
	//*************************************************************************
	private String mHost;
	private String mPort;
	private String mSessionId;
	private String mPath;
	
	//*************************************************************************
	//Constructors
	//*************************************************************************
	public GetMMInfoRapsCommunicate(String host, String port, String sessionid, String m_path) {
		mHost = host;
		mPort = port;
		mSessionId = sessionid;
		mPath = m_path;
	}
	
	//*************************************************************************
	//Override protected functions
	//*************************************************************************
	@Override
	protected String getRequest() {
		// The XML is built in memory. flush moves any buffered serializer output into the
		// StringWriter, so toString returns the complete document.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "request");
			serializer.attribute("", "type", "getmminfo");
			serializer.attribute("", "session", mSessionId);
			
			serializer.startTag("", "path");
			// One leading slash is always prepended, so a stored path of docs/a.txt is sent as
			// /docs/a.txt.
			serializer.text("/"+mPath);
			serializer.endTag("", "path");
						
			serializer.endTag("", "request");
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// If any serializer call throws, this request body is null rather than a partly
			// written document.
			return null;
		}
	    return writer.toString();			
	}

	@Override
	protected String getRequestUrl() {
		//get ssl flag
		if(ShareData.getInstance().getIsSSL()){
			// The SSL flag is read from the ShareData singleton on every call, so a change there
			// affects the next URL built. The two branches differ only in scheme.
			return "https://" + mHost + ":" + mPort + "/raps/api.cgi" ;
		}else{
			return "http://" + mHost + ":" + mPort + "/raps/api.cgi" ;
		}
	}
	
	@Override
	public String getHost() {
		return mHost;
	}

	@Override
	public int getPort() {
		// The port is parsed on each call; a port string that is not a decimal int throws
		// NumberFormatException here.
		return Integer.parseInt(mPort);
	}

	//*************************************************************************
	//Implemented protected functions
	//*************************************************************************
	@Override
	protected String getRequestHeader() {
		return "getmminfo";
	}

	@Override
	protected String getRequestParameter() {
		return null;
	}

	@Override
	protected long getFileSize() {
		//not use
		return 0;
	}
}
