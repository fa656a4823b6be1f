/*
 * Flattens a pincode.cgi reply into one map by pull-parsing it: attributes go under their own
 * names, non-blank text under its element's name, and later values replace earlier ones.
 */
package jp.wellavio.remotelinkfiles.rl3;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;

/**
 * pincode.cgi（check_current）のレスポンス解析。
 * 各要素の属性を属性名で、テキストを要素名で返す。"result" は常にあり、読めない応答では "-1"。
 */
public class PincodeCheckCurrentParser {

    private PincodeCheckCurrentParser() {
    }

    public static HashMap<String, String> AnalyzeXML(String xml) {
        HashMap<String, String> values = new HashMap<String, String>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            String tag = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    // tag names the element whose text is being read; END_TAG clears it, so text
                    // after a closing tag is dropped. For example, <r
                    // result="0"><pin>1234</pin></r> gives result=0 and pin=1234.
                    tag = parser.getName();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        values.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                } else if (type == XmlPullParser.TEXT && tag != null && !parser.isWhitespace()) {
                    values.put(tag, parser.getText());
                } else if (type == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            jp.wellavio.remotelinkfiles.LogUtil.d("PincodeCheckCurrent", "parse error " + e);
            // Any parse failure throws away partial values, so the caller sees only result -1.
            values.clear();
        }
        if (!values.containsKey("result")) {
            values.put("result", "-1");
        }
        return values;
    }
}
