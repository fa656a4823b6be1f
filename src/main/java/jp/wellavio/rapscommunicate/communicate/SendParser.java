/*
 * Base for response parsers: it keeps a result code that stays at -1 unless a subclass sets it,
 * the names of XML elements and attributes, and hook methods for subclasses to override. parse
 * here only creates a namespace-aware XmlPull parser over the response string and returns true; it
 * calls none of the hooks, which all return true or do nothing.
 */
package jp.wellavio.rapscommunicate.communicate;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * RAPSレスポンス解析用パーサー
 */
public class SendParser{
    /**
     * Line break of carriage return followed by line feed.
     */
    protected static final String CRLF = "\r\n";

    protected final String XML_ELM_RESPONSE = "response";
    protected final String XML_ELM_SHARE = "share";
    protected final String XML_ELM_DIR = "dir";
    protected final String XML_ELM_FILE = "file";

    protected final String XML_ATR_HTML = "HTML";
    protected final String XML_ATR_BR = "BR";
    protected final String XML_ATR_RESULT = "result";
    protected final String XML_ATR_ID = "id";
    protected final String XML_ATR_NAME = "name";
    protected final String XML_ATR_SERVER = "server";
    protected final String XML_ATR_SESSIONID = "sessionid";
    protected final String XML_ATR_VERSION = "version";

    protected final String XML_ATR_METHOD = "method";
    protected final String XML_ATR_GRPID = "grpid";
    protected final String XML_ATR_PERMISSION = "permission";

    protected final String XML_ATR_USERID = "userid";

    protected final String XML_ATR_TIME = "time";
    protected final String XML_ATR_SIZE = "size";

    /**
     * -1 stands for no result read; nothing in this class assigns another value.
     */
    protected int mResultCode = -1;

    public int getResultCode(){
        return mResultCode;
    }

    /*********************************************
     * レスポンス解析処理
     * @param //String response
     * @return //boolean
     *********************************************/
    public boolean parse(String response){
        // Setup errors are only printed, and the return value does not depend on whether the setup
        // succeeds.
        try{
            XmlPullParserFactory factory;
            XmlPullParser parser;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
        }catch (XmlPullParserException e){
            e.printStackTrace();
        }

        return true;
    }

    /*********************************************
     * レスポンスタグ開始処理
     * @param //String resTag
     * @param //XmlPullParser parser
     * @return //boolean
     *********************************************/
    protected boolean startResTag(String resTag, XmlPullParser parser){
        return true;
    }

    /*********************************************
     * 開始タグ処理
     * @param //String name
     * @param //XmlPullParser parser
     * @return //boolean
     *********************************************/
    protected boolean startTag(String name, XmlPullParser parser){
        return true;
    }

    /*********************************************
     * 終了タグ処理
     * @param //String name
     * @param //XmlPullParser parser
     * @return //boolean
     *********************************************/
    protected boolean endTag(String name, XmlPullParser parser){
        return true;
    }

    /*********************************************
     * レスポンス解析完了処理
     *********************************************/
    protected void parseDidFinish(){

    }

}
