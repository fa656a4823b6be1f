/*
 * Builds the auth login request from a host, port, user name and password supplied at
 * construction. getRequest writes a UTF-8 XML request of type auth with a user element that holds
 * the name, the password and a fixed client id. getRequestUrl picks http or https from the
 * ShareData SSL flag. The other overrides give RapsCommunicateBase the host, an integer port and
 * the auth header, and no parameter.
 */
package jp.wellavio.rapscommunicate.communicate;

import android.util.Xml;

import java.io.StringWriter;

import jp.wellavio.rapscommunicate.ShareData;

import org.xmlpull.v1.XmlSerializer;

public class LoginRapsCommnicate extends RapsCommunicateBase {
	//*************************************************************************
	//Member vartiables
	//*************************************************************************
	private String mHost;
	private String mPort;
	private String mUser;
	private String mPassword;
	
	//*************************************************************************
	//Constructors
	//*************************************************************************
	public LoginRapsCommnicate(String host, String port, String user, String pass) {
		mHost = host;
		mPort = port;
		mUser = user;
		mPassword = pass;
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
			// The auth request has no session attribute; the user element nests name, password and
			// clientid in that order.
			serializer.attribute("", "type", "auth");
			serializer.startTag("", "user");
				serializer.startTag("", "name");
					// XmlSerializer.text escapes markup characters, so a name or password
					// containing < or & is sent as entity references and does not break the XML.
					serializer.text(mUser);
				serializer.endTag("", "name");
				serializer.startTag("", "password");
					serializer.text(mPassword);
				serializer.endTag("", "password");
				serializer.startTag("", "clientid");
					// The client id is always the constant CDRECO and does not depend on the
					// constructor arguments.
					serializer.text("CDRECO");
				serializer.endTag("", "clientid");
			serializer.endTag("", "user");
			serializer.endTag("", "request");
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
			// A failure is logged, and the partly written writer content is still returned below.
			e.printStackTrace();
		}
	    return writer.toString();	
	}

	@Override
	protected String getRequestUrl() {
		//get ssl flag
		if(ShareData.getInstance().getIsSSL()){
			// The SSL flag is read from the ShareData singleton at call time. Only the scheme
			// changes between the branches.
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
		// The Integer from valueOf is auto-unboxed to int; a port string that is not a decimal int
		// throws NumberFormatException.
		return Integer.valueOf(mPort);
	}
	
	//*************************************************************************
	//Implemented protected functions
	//*************************************************************************
	@Override
	protected String getRequestHeader() {
		return "auth";
	}

	@Override
	protected String getRequestParameter() {
		return null;
	}
}
