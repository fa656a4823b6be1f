/*
 * Reads only the root response element of a file-content reply: its result code goes into
 * mResultCode and its addlen attribute is kept as text. Every other element is reported as not
 * handled.
 */
package jp.wellavio.rapscommunicate.xml;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.rapscommunicate.dto.ContentInfoDto;

import org.xmlpull.v1.XmlPullParser;

public class ContentFileRapsParser extends ResponseRapsParser{
	
	private List<ContentInfoDto> contentInfoDtoList = new ArrayList<ContentInfoDto>();
	public String addlen = null;
	public List<ContentInfoDto> getContentInfo() {
		return contentInfoDtoList;
	}

	/* (非 Javadoc)
	 * @see jp.wellavio.rapscommunicate.xml.ResponseRapsParser#startResTag(java.lang.String, org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	protected boolean startResTag(String tag, XmlPullParser parser){
		int attribute_count = parser.getAttributeCount();
		boolean result = true;
		// Only the response tag is accepted here; any other tag returns false.
		if("response".equals(tag)){
			for(int i = 0; i < attribute_count; i++){
				String attribute = parser.getAttributeName(i);
				if("result".equals(attribute)){
					// Integer.valueOf throws NumberFormatException if the result attribute is not
					// a decimal number.
					mResultCode = Integer.valueOf(parser.getAttributeValue(i));
				}
				if("addlen".equals(attribute)){
					// addlen stays null when the response has no such attribute and is not
					// converted to a number here.
					addlen = parser.getAttributeValue(i);
				}
			}
			result = true;		
		}else{
			result = false;
		}
		return result;
	}

	
}
