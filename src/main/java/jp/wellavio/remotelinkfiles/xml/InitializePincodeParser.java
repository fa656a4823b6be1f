/*
 * Parses the response to a pincode initialization request. The base parser calls startResTag for
 * the response tag, and this class reads the result code and the newly issued pincode from that
 * tag's attributes.
 */
package jp.wellavio.remotelinkfiles.xml;

import jp.wellavio.rapscommunicate.xml.ResponseRapsParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * RaPS PINコード初期化要求のレスポンス解析XMLパーサークラス。
 * 
 */
public class InitializePincodeParser extends ResponseRapsParser {

    private String pincode = null;

    @Override
    protected boolean startResTag(String name, XmlPullParser parser) {
        int count = parser.getAttributeCount();
        // Attributes are scanned in document order. Once result equals 1 the method returns at
        // once, so a pincode attribute after it is skipped, but one before it is kept. A
        // non-numeric result value throws NumberFormatException.
        for (int i = 0; i < count; i++) {
            String attrName = parser.getAttributeName(i);
            if ("result".equals(attrName) == true) {
                mResultCode = Integer.valueOf(parser.getAttributeValue(i));
                if (1 == mResultCode) {
                    return true;
                }
            } else if ("pincode".equals(attrName) == true) {
                pincode = parser.getAttributeValue(i);
            }
        }

        return true;
    }

    /**
     * 新しいピンコードを取得
     * 
     * @return 改めてあたえられた新しいピンコード
     */
    public String getNewPincode() {
        // Null until a pincode attribute has been read.
        return pincode;
    }
}
