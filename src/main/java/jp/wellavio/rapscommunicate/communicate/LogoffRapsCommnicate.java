/*
 * Builds the disconnect request that ends a session, from a host, port and session id given at
 * construction. getRequest writes a UTF-8 XML request element carrying only type and session
 * attributes. getRequestUrl picks http or https from the ShareData SSL flag. The other overrides
 * supply the host, an integer port, the disconnect header and no parameter to RapsCommunicateBase.
 */
package jp.wellavio.rapscommunicate.communicate;

import android.util.Xml;

import java.io.StringWriter;

import jp.wellavio.rapscommunicate.ShareData;

import org.xmlpull.v1.XmlSerializer;

public class LogoffRapsCommnicate extends RapsCommunicateBase {
	//*************************************************************************
	//Member vartiables
	//*************************************************************************
	private String mHost;
	private String mPort;
	private String mSessionId;
	
	//*************************************************************************
	//Constructors
	//*************************************************************************
	public LogoffRapsCommnicate(String host, String port, String session) {
		mHost = host;
		mPort = port;
		mSessionId = session;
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
				serializer.attribute("", "type", "disconnect");
				// No child elements follow; the session attribute alone identifies what to
				// disconnect.
				serializer.attribute("", "session", mSessionId);
			serializer.endTag("", "request");
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
			// An exception is only logged, and the text written so far is returned.
			e.printStackTrace();
		}
	    return writer.toString();	
	}

	@Override
	protected String getRequestUrl() {
		//get ssl flag
		if(ShareData.getInstance().getIsSSL()){
			// The scheme depends on the shared SSL flag read at each call. The host, port and
			// api.cgi path are the same either way.
			return "https://" + mHost + ":" + mPort + "/raps/api.cgi" ;
		}else{
			return "http://" + mHost + ":" + mPort + "/raps/api.cgi" ;
		}
	}

	@Override
	protected String getHost() {
		return mHost;
	}

	@Override
	protected int getPort() {
		// The port is parsed on each call and auto-unboxed; a non-numeric port throws
		// NumberFormatException.
		return Integer.valueOf(mPort);
	}

	//*************************************************************************
	//Implemented protected functions
	//*************************************************************************
	@Override
	protected String getRequestHeader() {
		return "disconnect";
	}

	@Override
	protected String getRequestParameter() {
		return null;
	}
}
