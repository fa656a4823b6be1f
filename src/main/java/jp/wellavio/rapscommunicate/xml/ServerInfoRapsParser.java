/*
 * Parses a login response, storing the result code and the session attribute of the response
 * element in a ServerInfoDto that getLoginInfo returns.
 */
package jp.wellavio.rapscommunicate.xml;

import jp.wellavio.rapscommunicate.dto.ServerInfoDto;

import org.xmlpull.v1.XmlPullParser;

/**
 * ログイン応答の解析を行う。
 *
 */
public class ServerInfoRapsParser extends ResponseRapsParser {
    
    /** ログイン情報 */
    private ServerInfoDto loginDto = new ServerInfoDto();
    
    /**
     * ログイン情報を取得する。
     * 
     * @return ServerInfoDto
     */
    public ServerInfoDto getLoginInfo() {
        return loginDto;
    }
    
    @Override
    protected boolean startResTag(String tagName, XmlPullParser pullParser) {
        int cnt = pullParser.getAttributeCount();
        boolean ret = true;
        // Attributes are read in document order and the loop stops once result equals 1, so with
        // result="1" session="x" the session is not stored, while session="x" result="1" stores
        // it.
        for ( int i = 0; i < cnt; ++i ){
            String attr = pullParser.getAttributeName(i); 
            if (XML_ATR_RESULT.equals(attr)) {
                this.mResultCode = Integer.valueOf(pullParser.getAttributeValue(i));
                if(1 == this.mResultCode){
                    ret = true;
                    break;
                }
            }
            else if(XML_ATR_SESSION.equals(attr)) {
                loginDto.setSessionid(pullParser.getAttributeValue(i));
            }
        }
        // Always true, so an unexpected result code does not stop the parse.
        return ret;
    }
}
