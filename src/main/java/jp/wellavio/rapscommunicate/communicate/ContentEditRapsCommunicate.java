/*
 * Builds the RAPS api.cgi request for a server-side file command such as copy or move. The command
 * string serves both as the request type attribute and as the request header. The URL is formed
 * from the given host and port with the scheme taken from the ShareData TLS switch.
 */
package jp.wellavio.rapscommunicate.communicate;

import android.util.Xml;

import java.io.StringWriter;

import jp.wellavio.rapscommunicate.ShareData;

import org.xmlpull.v1.XmlSerializer;

public class ContentEditRapsCommunicate extends RapsCommunicateBase {
	
	private String mHost;
	private String mPort;
	private String mSessionId;
	private String mDstPath;
	private String mSrcPath;
	private String mCommand;
	

	// "move" or "copy"
	// srcPath : copy source file or folder.
	// dstPath: copy destination
	public ContentEditRapsCommunicate(String host, String port, String sessionId, String srcPath, String dstPath, String command){
		this.mHost = host;
		this.mPort = port;
		this.mSessionId = sessionId;
		this.mSrcPath = srcPath;
		this.mDstPath = dstPath;
		this.mCommand = command;
	}

	// Command without a destination: <path dest="true"> is not added.
	public ContentEditRapsCommunicate(String host, String port, String sessionId,  String path, String command){
		this.mHost = host;
		this.mPort = port;
		this.mSessionId = sessionId;
		this.mSrcPath = path;
		this.mCommand = command;
	}

	@Override
	protected String getRequest() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			serializer.setOutput(stringWriter);
			serializer.startDocument("UTF-8", false);
			serializer.startTag("", "request");
			serializer.attribute("", "type", mCommand);
			serializer.attribute("", "session", mSessionId);
			serializer.startTag("", "path");
			// Paths are stored without a leading slash, and one is prepended here.
			serializer.text("/" + mSrcPath);
			serializer.endTag("", "path");
			// Only the exact strings copy and move get a second path marked dest="true"; any other
			// command sends just the source. For example, copying a/b.txt to c gives <request
			// type="copy" session="S"><path>/a/b.txt</path><path dest="true">/c</path></request>.
			if( (mCommand.compareTo("copy")  == 0) || (mCommand.compareTo("move")  == 0)){
				serializer.startTag("", "path");
				serializer.attribute("", "dest", "true");
				serializer.text("/" + mDstPath);
				serializer.endTag("", "path");
			}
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
		// This command supplies no parameter string; its content comes from getRequest.
		return null;
	}

	@Override
	protected String getRequestUrl() {
		boolean isSsl = ShareData.getInstance().getIsSSL();

		// The scheme follows the shared TLS switch at the time of the call, so a later setIsSSL
		// changes later URLs. The same port is used for either scheme.
		String url = isSsl?"https://":"http://";
		url += mHost + ":" + mPort + "/raps/api.cgi";

		return url;
	}

	@Override
	protected String getRequestHeader() {
		return mCommand;
	}

	@Override
	protected String getHost() {
		return mHost;
	}

	@Override
	protected int getPort() {
		// Throws NumberFormatException if the port string is not numeric.
		return Integer.valueOf(mPort);
	}

}
