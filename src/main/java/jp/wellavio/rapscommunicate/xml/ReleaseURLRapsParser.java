/*
 * Parses the response to a server access release request on top of ResponseRapsParser's pull loop.
 * Only the result attribute of the response element is read, and it goes into the inherited result
 * code. A child element other than file makes startTag return false, which stops the base loop and
 * makes parse fail. End tags and text are always accepted.
 */
package jp.wellavio.rapscommunicate.xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * サーバアクセス解除レスポンスのXMLのパーサー。
 *
 */
public class ReleaseURLRapsParser extends ResponseRapsParser{
    /** URL */
    private String URL = null;
    
    /**
     * コンストラクタ。
     */
    public ReleaseURLRapsParser() {
        super();
    }
    
    /**
     * URLを取得する。
     * 
     * @return String URL
     */
    public String getURL() {
        return URL;
    }
    
    
    @Override
    protected boolean startResTag(String tagName, XmlPullParser pullParser) {
        int cnt = pullParser.getAttributeCount();
        boolean ret = false;
        if ( XML_ELM_RESPONSE.equals(tagName)) {
            for ( int i = 0; i < cnt; ++i ){
                String name = pullParser.getAttributeName(i); 
                if (XML_ATR_RESULT.equals(name)) { 
                    // Integer.valueOf throws NumberFormatException on a non-numeric value; the
                    // base parse catches it and returns false.
                    this.mResultCode = Integer.valueOf(pullParser.getAttributeValue(i));
                }
            }
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean startTag(String tagName, XmlPullParser pullParser) {
        boolean ret = false;
        if ( XML_ELM_FILE.equals(tagName) ) {
            ret = true;
        }
        
        return ret;
    }

    @Override
    protected boolean endTag(String tagName, XmlPullParser pullParser) {
        return true;
    }

    @Override
    protected boolean tagValue(String tagName, XmlPullParser pullParser) {
        return true;
    }
}
