/*
 * Pulls a URL path out of a response and rebuilds a full address from it. tagValue keeps the url
 * element's text from the first "/raps/" onward. getURL and getHttpsURL put the scheme, the IP
 * address from ShareData and the matching HTTP or HTTPS port in front of that path.
 */
package jp.wellavio.rapscommunicate.xml;

import jp.wellavio.rapscommunicate.ShareData;

import org.xmlpull.v1.XmlPullParser;

public class GetURLRapsParser extends ResponseRapsParser{

	
	private String URL = null;
	
	public String getURL() {
		String getURL = ShareData.getInstance().getIpAddress();
		getURL = getURL +":"+ ShareData.getInstance().getHttpPort();
		getURL = getURL + URL;
		
		String result = "http://";
		result = result + getURL;
		return result;
	}
	public String getHttpsURL() {
		String getURL = ShareData.getInstance().getIpAddress();
		getURL = getURL +":"+ ShareData.getInstance().getHttpsPort();
		getURL = getURL + URL;
		
		String result = "https://";
		result = result + getURL;
		return result;
	}
	@Override
	protected boolean startResTag(String tag, XmlPullParser parser) {
		int attribute_count = parser.getAttributeCount();
		boolean result = true;
		// Only the response tag is accepted as the root; any other returns false.
		if("response".equals(tag)){
			for(int i = 0; i < attribute_count; i++){
				String attribute = parser.getAttributeName(i);
				if("result".equals(attribute)){
					mResultCode = Integer.valueOf(parser.getAttributeValue(i));
				} 
			}
			result = true;		
		}else{
			result = false;
		}
		return result;
	}

	@Override
	protected boolean startTag(String tag, XmlPullParser parser) {
		boolean result = true;
		if("file".equals(tag)){
			
		} else if("url".equals(tag)){
			
		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected boolean tagValue(String tag, XmlPullParser parser) {
		if("url".equals(tag)){
			URL = parser.getText();
			// Drops everything before the first "/raps/", so host and port from the server's text
			// are replaced by the ones in ShareData; text without "/raps/" makes substring throw
			// StringIndexOutOfBoundsException.
			URL = URL.substring(URL.indexOf("/raps/"));
		}
		return true;
	}

	@Override
	protected boolean endTag(String tag, XmlPullParser parser) {
		return true;
	}
}
