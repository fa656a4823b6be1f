/*
 * Collects shared folder entries from a share list response into ShareInfoDto objects, up to a
 * size limit taken from ShareData. The result attribute is read when the response element starts,
 * and the text of each name element is held in a temporary field. Each closing share tag turns the
 * held name and readonly values into one DTO and clears them. Entries beyond the limit are dropped
 * and flagged instead of added.
 */
package jp.wellavio.rapscommunicate.xml;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.rapscommunicate.ShareData;
import jp.wellavio.rapscommunicate.dto.ShareInfoDto;

import org.xmlpull.v1.XmlPullParser;

/**
 * ShareRapsInfoレスポンスのXMLのパーサー。
 *
 */
public class ShareInfoRapsParser extends ResponseRapsParser {
    /** 共有フォルダ情報 */
    private List<ShareInfoDto> shareInfoRapsDtoList = new ArrayList<ShareInfoDto>();
    /**　リストの上限を超えたかどうか　*/
    private boolean overListSizeLimit = false;
    
    // DTOの一時保存用
    /** 共有名を保存 */
    private String name = null;
    /** 読み取り専用かどうかを保存 */
    private String readonly = null;
    
    /**
     * 共有フォルダ情報を取得する。
     * 
     * @return List<ShareInfoDto>
     */
    public List<ShareInfoDto> getShareRapsInfo() {
        // Returns the parser's own list object, so callers see and can change its entries
        // directly.
        return shareInfoRapsDtoList;
    }
    
    /**
     * リストの上限を超えたかどうかを取得する。
     * 
     * @return boolean true:上限超過
     */
    public boolean isOverListSizeLimit() {
        return overListSizeLimit;
    }
    
    @Override
    protected boolean startResTag(String tagName, XmlPullParser pullParser) {
        int cnt = pullParser.getAttributeCount();
        boolean ret = true;
        if ( XML_ELM_RESPONSE.equals(tagName)) {
            for ( int i = 0; i < cnt; ++i ){
                String name = pullParser.getAttributeName(i); 
                if (XML_ATR_RESULT.equals(name)) { 
                    this.mResultCode = Integer.valueOf(pullParser.getAttributeValue(i));
                }
            }
        }
        else if ( XML_ELM_SHARELIST.equals(tagName)) {
            // responseタグの下ということで情報なし
        }
        else if ( XML_ELM_SHARE.equals(tagName) ) {
            // Every attribute is examined, so readonly is stored wherever it is listed.
            for ( int i = 0; i < cnt; ++i ){
                String name = pullParser.getAttributeName(i); 
                if (XML_ATR_READONLY.equals(name)) {
                    readonly = pullParser.getAttributeValue(i); 
                }
            }
        }
        else if ( XML_ELM_NAME.equals(tagName) ) {
            // textで情報があるのでここでは情報なし
        }
        else {
            ret = false;
        }
        
        return ret;
    }

    @Override
    protected boolean endTag(String tagName, XmlPullParser pullParser){
        boolean ret = true;
        if ( XML_ELM_SHARE.equals(tagName) ) { 
            ShareInfoDto shareInfoDto = new ShareInfoDto();
            shareInfoDto.setName(this.name);
            shareInfoDto.setReadonly(this.readonly);
            // A limit of zero or less means no cap; with a limit of 2, the third and later shares
            // are discarded and overListSizeLimit becomes true.
            if( (ShareData.getInstance().getListSizeLimit() > 0)
            		&& (this.shareInfoRapsDtoList.size() >= ShareData.getInstance().getListSizeLimit()) ) {
                this.overListSizeLimit = true;
            }
            else {
                this.shareInfoRapsDtoList.add(shareInfoDto);
            }
            // Resetting after each share keeps one entry's name or readonly value from carrying
            // over to a following share that lacks it.
            this.name       = null;
            this.readonly    = null;
        }
        
        return ret;
    }

    @Override
    protected boolean tagValue(String tagName, XmlPullParser pullParser) {
        boolean ret = true;
        if ( XML_ELM_NAME.equals(tagName) ) {
            // Only the text directly after <name> reaches here, because the base loop passes text
            // on only until the next end tag.
            this.name = pullParser.getText(); 
        }
        
        return ret;
    }
}
