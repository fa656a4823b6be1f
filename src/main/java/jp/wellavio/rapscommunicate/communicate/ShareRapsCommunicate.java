/*
 * Builds the request that asks the server for the list of shared folders in a session: an XML
 * request element of type getsharelist with a session attribute. The request is posted to
 * /raps/api.cgi on the given host and port. The scheme, https or http, follows the SSL flag in
 * ShareData.
 */
package jp.wellavio.rapscommunicate.communicate;

import android.util.Xml;

import java.io.StringWriter;

import jp.wellavio.rapscommunicate.ShareData;

import org.xmlpull.v1.XmlSerializer;

/**
 * 共有フォルダ一覧取得用RAPS通信クラス
 */
public class ShareRapsCommunicate extends RapsCommunicateBase {

    private String mSessionId;
    private String mHost;
    private String mPort;

    public ShareRapsCommunicate(String host, String port, String sessionId) {
        mHost = host;
        mPort = port;
        mSessionId = sessionId;
    }

    @Override
    protected String getRequest(){
        // If serializing throws, whatever was written so far is returned, which may be a partial
        // document or an empty string.
        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        try {

            serializer.setOutput(writer);
            serializer.startDocument("UTF-8",true);
            serializer.startTag("", "request");
            {
                serializer.attribute("", "type", "getsharelist");
                serializer.attribute("", "session", mSessionId);
            }
            serializer.endTag("", "request");
            serializer.endDocument();
            serializer.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return writer.toString();
    }
    @Override
    protected String getRequestParameter() {
        // Returns the same element as a plain string, with no XML declaration.
        return "<request type=\"getsharelist\" session=\"" + mSessionId + "\"/>";
    }

    /*****************************
     * リクエストURL作成
     * @return リクエストURL
     *****************************/
    @Override
    protected String getRequestUrl() {
        // The SSL flag is read on each call, so a change to ShareData takes effect on the next
        // request.
        if (ShareData.getInstance().getIsSSL()){
            return "https://" + mHost + ":" + mPort + "/raps/api.cgi";
        }else{
            return "http://" + mHost + ":" + mPort + "/raps/api.cgi";
        }
    }

    @Override
    public String getHost(){
        return mHost;
    }

    @Override
    public int getPort(){
        int port;
        // Integer.parseInt throws NumberFormatException when the port string is not a decimal
        // number.
        port = Integer.parseInt(mPort);
        return port;
    }

    @Override
    protected String getRequestHeader() {
        // Returns the same type name that getRequest writes into the request.
        return "getsharelist";
    }

}
