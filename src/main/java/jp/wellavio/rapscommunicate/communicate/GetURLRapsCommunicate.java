/*
 * Builds the geturl request. The four-argument constructor stores the host, port, session and
 * path. The six-argument constructor also stores a protocol and an expire value and sets bOption,
 * so getRequest adds an option element. getRequest writes the request element, then the optional
 * option, then path as UTF-8 XML. getRequestUrl chooses http or https from the ShareData SSL flag,
 * and the other overrides give RapsCommunicateBase the host, an integer port and the geturl
 * header.
 */
package jp.wellavio.rapscommunicate.communicate;

import android.util.Xml;

import java.io.StringWriter;

import jp.wellavio.rapscommunicate.ShareData;

import org.xmlpull.v1.XmlSerializer;

public  class GetURLRapsCommunicate extends RapsCommunicateBase {

	//*************************************************************************
	//Member vartiables
	//*************************************************************************
	private String mHost;
	private String mPort;
	private String mSessionId;
	private String mPath;
	/**
	 * The constructor fixes this flag: false from the four-argument form and true from the
	 * six-argument form, which is the only one that sets mProtocol and mExpire.
	 */
	private boolean bOption; //if protocol and expire are  specified
	private String mProtocol; //not mandatory
	private String mExpire; //not mandatory
	
	//*************************************************************************
	//Constructors
	//*************************************************************************
	public GetURLRapsCommunicate(String host, String port, String session, String path) {
		mHost = host;
		mPort = port;
		mSessionId = session;
		mPath = path;
		bOption = false;
	}
	
	public GetURLRapsCommunicate(String host, String port, String session, String path, String protocol, String expire) {
		mHost = host;
		mPort = port;
		mSessionId = session;
		mPath = path;
		bOption = true;
		mProtocol = protocol;
		mExpire = expire;
	}
	
	//*************************************************************************
	//Override protected functions
	//*************************************************************************
	@Override
	protected String getRequest() {
	
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "request");
			serializer.attribute("", "type", "geturl");
			serializer.attribute("", "session", mSessionId);
			// The option element comes before path and is written only for the six-argument
			// constructor. With the short constructor, mProtocol and mExpire stay null and are
			// never read.
			if(bOption){
				serializer.startTag("", "option");
				serializer.attribute("", "protocol", mProtocol);
				serializer.attribute("", "expire", mExpire);
				serializer.endTag("", "option");
			}
			serializer.startTag("", "path");
			// A slash is prepended, so a path of docs/a.txt becomes /docs/a.txt.
			serializer.text("/"+mPath);
			serializer.endTag("", "path");
						
			serializer.endTag("", "request");
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
			// Unlike the getmminfo builder, a failure here is only logged, and whatever the writer
			// already holds is still returned.
			e.printStackTrace();
		}
	    return writer.toString();					
	}

	@Override
	protected String getRequestUrl() {
		//get ssl flag
		if(ShareData.getInstance().getIsSSL()){
			// The scheme follows the shared SSL flag read at call time. The host, port and api.cgi
			// path are the same in both branches.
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
		// The port is parsed on each call; a non-numeric port string throws NumberFormatException.
		return Integer.parseInt(mPort);
	}

	//*************************************************************************
	//Implemented protected functions
	//*************************************************************************
	@Override
	protected String getRequestHeader() {
		return "geturl";
	}

	@Override
	protected String getRequestParameter() {
		return null;
	}

}
