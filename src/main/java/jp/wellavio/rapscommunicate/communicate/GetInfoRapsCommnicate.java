/*
 * Builds the RAPS getinfo request, which carries no session and only the type attribute. It sends
 * the request to api.cgi on the given host and port, with the scheme taken from the ShareData TLS
 * switch.
 */
package jp.wellavio.rapscommunicate.communicate;

import android.util.Xml;

import java.io.StringWriter;

import jp.wellavio.rapscommunicate.ShareData;

import org.xmlpull.v1.XmlSerializer;

public class GetInfoRapsCommnicate extends RapsCommunicateBase {

	private String mHost;
	private String mPort;
	
	public GetInfoRapsCommnicate(String host, String port) {
		mHost = host;
		mPort = port;
	}

	@Override
	protected String getRequest() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			serializer.setOutput(stringWriter);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "request");
			serializer.attribute("", "type", "getinfo");
			serializer.endTag("", "request");
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringWriter.toString();
	}

	@Override
	protected String getRequestParameter() {
		// The same request as a literal string, without the XML declaration that getRequest emits.
		return "<request type=\"getinfo\"/>";
	}

	@Override
	protected String getRequestUrl() {
		boolean isSsl = ShareData.getInstance().getIsSSL();
		
		String url = isSsl?"https://":"http://";
		url += mHost + ":" + mPort + "/raps/api.cgi";
		
		return url;
	}

	@Override
	protected String getHost() {
		return mHost;
	}

	@Override
	protected int getPort() {
		// Integer.valueOf throws NumberFormatException if the port string is not numeric.
		return Integer.valueOf(mPort);
	}

	@Override
	protected String getRequestHeader() {
		return "getinfo";
	}

}
