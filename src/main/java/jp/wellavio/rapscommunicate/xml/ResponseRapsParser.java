/*
 * Drives an Android XmlPullParser over a response string and hands each event to hooks that
 * subclasses override. parse walks the events in order: a start tag named response goes to
 * startResTag, any other start tag goes to startTag, each end tag goes to endTag, and text goes to
 * tagValue together with the name of the most recent open start tag. Any hook returning false
 * stops the walk and makes parse return false, and parseDidFinish runs only after a complete,
 * successful walk. The result code is shared state that subclasses write and getResultCode reads.
 */
package jp.wellavio.rapscommunicate.xml;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Used directly, every hook returns true, so any well-formed document parses successfully and the
 * result code stays -1.
 */
public class ResponseRapsParser {

	 /** 区切り文字 */
	public static final String KUGIRIMOJI    = "#%sp=~";

    /** タグ・属性名 */
    /** <response>タグ */
    protected final String XML_ELM_RESPONSE          = "response";
    /** <serverinfo>タグ */
    protected final String XML_ELM_SERVERINFO        = "serverinfo";
    /** <connectinfolist>タグ */
    protected final String XML_ELM_CONNECTINFOLIST   = "connectinfolist";
    /** <connectinfo>タグ */
    protected final String XML_ELM_CONNECTINFO       = "connectinfo";
    /** <hostname>タグ */
    protected final String XML_ELM_HOSTNAME          = "hostname";
    /** <port>タグ */
    protected final String XML_ELM_PORT              = "port";
    /** <productinfo>タグ */
    protected final String XML_ELM_PRODUCTINFO       = "productinfo";
    /** <name>タグ */
    protected final String XML_ELM_NAME              = "name";
    /** <series>タグ */
    protected final String XML_ELM_SERIES            = "series";
    /** <firmversion>タグ */
    protected final String XML_ELM_FIRMVERSION       = "firmversion";
    /** <sharelist>タグ */
    protected final String XML_ELM_SHARELIST         = "sharelist";
    /** <share>タグ */
    protected final String XML_ELM_SHARE             = "share";
    /** <path>タグ */
    protected final String XML_ELM_PATH              = "path";
    /** <option>タグ */
    protected final String XML_ELM_OPTION            = "option";
    /** <statitemlist>タグ */
    protected final String XML_ELM_STATITEMLIST      = "statitemlist";
    /** <item>タグ */
    protected final String XML_ELM_ITEM              = "item";
    /** <filelist>タグ */
    protected final String XML_ELM_FILELIST          = "filelist";
    /** <file>タグ */
    protected final String XML_ELM_FILE              = "file";
    /** <url>タグ */
    protected final String XML_ELM_URL               = "url";
    /** <mminfo>タグ */
    protected final String XML_ELM_MMINFO            = "mminfo";
    /** <thumbnail>タグ */
    protected final String XML_ELM_THUMBNAIL         = "thumbnail";
    /** <exif>タグ */
    protected final String XML_ELM_EXIF              = "exif";
    /** <imagedescription>タグ */
    protected final String XML_ELM_IMAGEDESCRIPTION  = "imagedescription";
    /** <make>タグ */
    protected final String XML_ELM_MAKE              = "make";
    /** <model>タグ */
    protected final String XML_ELM_MODEL             = "model";
    /** <orientation>タグ */
    protected final String XML_ELM_ORIENTATION       = "orientation";
    /** <xresolution>タグ */
    protected final String XML_ELM_XRESOLUTION       = "xresolution";
    /** <yresolution>タグ */
    protected final String XML_ELM_YRESOLUTION       = "yresolution";
    /** <resolutionunit>タグ */
    protected final String XML_ELM_RESOLUTIONUNIT    = "resolutionunit";
    /** <software>タグ */
    protected final String XML_ELM_SOFTWARE          = "software";
    /** <datetime>タグ */
    protected final String XML_ELM_DATETIME          = "datetime";
    /** <copyright>タグ */
    protected final String XML_ELM_COPYRIGHT         = "copyright";
    /** <datetimeoriginal>タグ */
    protected final String XML_ELM_DATETIMEORIGINAL  = "datetimeoriginal";
    /** <compressedbitsperpixel>タグ */
    protected final String XML_ELM_COMPRESSEDBITSPERPIXEL     = "compressedbitsperpixel";
    /** <shutterspeedvalue>タグ */
    protected final String XML_ELM_SHUTTERSPEEDVALUE  = "shutterspeedvalue";
    /** <aperturevalue>タグ */
    protected final String XML_ELM_APERTUREVALUE      = "aperturevalue";
    /** <brightnessvalue>タグ */
    protected final String XML_ELM_BRIGHTNESSVALUE    = "brightnessvalue";
    /** <exposurebiasvalue>タグ */
    protected final String XML_ELM_EXPOSUREBIASVALUE  = "exposurebiasvalue";
    /** <maxaperturevalue>タグ */
    protected final String XML_ELM_MAXAPERTUREVALUE   = "maxaperturevalue";
    /** <subjectdistance>タグ */
    protected final String XML_ELM_SUBJECTDISTANCE    = "subjectdistance";
    /** <meteringmode>タグ */
    protected final String XML_ELM_METERINGMODE       = "meteringmode";
    /** <lightsource>タグ */
    protected final String XML_ELM_LIGHTSOURCE        = "lightsource";
    /** <flash>タグ */
    protected final String XML_ELM_FLASH              = "flash";
    /** <exifimagewidth>タグ */
    protected final String XML_ELM_EXIFIMAGEWIDTH     = "exifimagewidth";
    /** <exifimageheight>タグ */
    protected final String XML_ELM_EXIFIMAGEHEIGHT    = "exifimageheight";

    /** type属性 */
    protected final String XML_ATR_TYPE       = "type";
    /** result属性 */
    protected final String XML_ATR_RESULT     = "result";
    /** version属性 */
    protected final String XML_ATR_VERSION    = "version";
    /** protocol属性 */
    protected final String XML_ATR_PROTOCOL   = "protocol";
    /** fqdn属性 */
    protected final String XML_ATR_FQDN       = "fqdn";
    /** session属性 */
    protected final String XML_ATR_SESSION    = "session";
    /** readonly属性 */
    protected final String XML_ATR_READONLY   = "readonly";
    /** index属性 */
    protected final String XML_ATR_INDEX      = "index";
    /** maxnum属性 */
    protected final String XML_ATR_MAXNUM     = "maxnum";
    /** regex属性 */
    protected final String XML_ATR_REGEX      = "regex";
    /** sort属性 */
    protected final String XML_ATR_SORT       = "sort";
    /** precision属性 */
    protected final String XML_ATR_PRECISION  = "precision";
    /** total属性 */
    protected final String XML_ATR_TOTAL      = "total";
    /** isdir属性 */
    protected final String XML_ATR_ISDIR      = "isdir";
    /** size属性 */
    protected final String XML_ATR_SIZE       = "size";
    /** mtime属性 */
    protected final String XML_ATR_MTIME      = "mtime";
    /** addlen属性 */
    protected final String XML_ATR_ADDLEN     = "addlen";
    /** pincode属性 */
    protected final String XML_ATR_PINCODE    = "pincode";

    /** RAPSのサーバ・リソースへのアクセス結果を格納する */
    protected int mResultCode = -1;
    
    
    /**
     * 結果コードを返却する。
     * 
     * @return int 結果コード
     */
    public int getResultCode() {
        // Stays -1 unless a subclass hook has stored a result attribute; parse does not reset it,
        // so a reused parser keeps the previous document's code when the new one carries no
        // result.
        return this.mResultCode;
    }
    
    
    /**
     * XML2dbに値解析を行う [外部インターフェース]
     * 
     * @param xmlString String 値解析するXML文字列
     * @return boolean true:解析OK、false：解析NG
     */
    public boolean parse(String xmlString) {
        // Starts true so that a document no hook rejects counts as success.
        boolean ret = true;
        
        // Xml.newPullParser gives a fresh parser on each call, so no parser state carries over
        // between parse calls.
        XmlPullParser pullParser = Xml.newPullParser();
        try {
            // A null xmlString fails here with an exception, which the catch below turns into a
            // false result.
            pullParser.setInput(new StringReader(xmlString));

            // lTagName holds the name of the last start tag that has not yet been followed by any
            // end tag; it decides which element a text event belongs to.
            String lTagName = null;
            String tagName  = null;
            // The first event is START_DOCUMENT, which none of the branches handle, so the loop
            // just advances past it.
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = pullParser.getName();
                    lTagName = tagName;
                    // Only the exact, case-sensitive name response picks startResTag; every other
                    // element, nested ones included, goes to startTag.
                    if ( tagName.equals(XML_ELM_RESPONSE) ) {
                    	ret = this.startResTag(tagName, pullParser);
                    }
                    else {
                    	ret = this.startTag(tagName, pullParser);
                    }
                    // A rejecting hook ends the loop with ret false, so later events are never
                    // seen and parseDidFinish is skipped.
                    if ( !ret ) {
                        break;
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    tagName = pullParser.getName();
                    ret = this.endTag(tagName, pullParser);
                    if ( !ret ) {
                        break;
                    }
                    // Clearing the name after any end tag drops text that follows a closing tag:
                    // in <a><b>x</b>y</a>, tagValue gets b with x, and y is ignored.
                    lTagName = null;
                } else if(eventType == XmlPullParser.TEXT) {
                    // Whitespace between a start tag and its first child also arrives here, so in
                    // <a> <b/> tagValue is called for a with a single space.
                    if (null != lTagName) {
                        ret = this.tagValue(lTagName, pullParser);
                        if ( !ret ) {
                            break;
                        }
                    }
                }
                // next() advances to the following event and can throw on malformed XML, which the
                // catch handles.
                eventType = pullParser.next();
            }
        }
        catch (Exception e) {
            // Any exception, whether from the pull parser or from a subclass hook such as a failed
            // number conversion, is reported as a parse failure instead of being thrown on.
            ret = false;

            e.printStackTrace();
        }
        if ( ret ) {
        	this.parseDidFinish();
        }

        // True only when the loop reached END_DOCUMENT with no hook returning false and no
        // exception.
        return ret;
    }
    
    /**
     * XML2dbに <response <attribute1="XXX" ... > を処理する。
     * 
     * @param tagName <response <attribute1="XXX" ... > タグに含まれる文字列
     * @param pullParser XMLのパーサー
     * @return boolean true:解析OK、false：解析NG
     */
    protected boolean startResTag(String tagName, XmlPullParser pullParser) {
        // Default accepts the response element without reading its attributes, so the result code
        // keeps its current value.
        return true;
    }
    
    /**
     * XML2dbに <response <attribute1="XXX" ... > の下層にあるタグを処理する。
     * 
     * @param tagName <response <attribute1="XXX" ... > の下層にあるタグに含まれる文字列
     * @param pullParser XMLのパーサー
     * @return boolean true:解析OK、false：解析NG
     */
    protected boolean startTag(String tagName, XmlPullParser pullParser) {
        // Default accepts any element below response; a subclass returning false here aborts the
        // parse at that element.
        return true;
    }
    
    /**
     * XML2db</TAG> を処理する。
     * 
     * @param tagName </TAG> タグに含まれる文字列
     * @param pullParser XMLのパーサー
     * @return boolean true:解析OK、false：解析NG
     */
    protected boolean endTag(String tagName, XmlPullParser pullParser) {
        // Default accepts every end tag; ShareInfoRapsParser overrides this to build an entry when
        // a share element closes.
        return true;
    }
    
    /**
     * XML2db<TAG>hogehoge</TAG> という文章のhogehogeを処理する。
     * 
     * @param tagName hogehogeを囲むタグに含まれる文字列
     * @param pullParser XMLのパーサー
     * @return boolean true:解析OK、false：解析NG
     */
    protected boolean tagValue(String tagName, XmlPullParser pullParser) {
        // Called for text only while lTagName is set; pullParser.getText() returns the content of
        // the current text event.
        return true;
    }
    
    /**
     * XMLのデータ解析が終了したことを伝える
     */
    protected void parseDidFinish() {
    }
}
