/*
 * Parses a server-information response into one ServerInfoDto. The root element gives the result
 * code and version. Each connectinfo element collects a protocol attribute, an fqdn flag and
 * hostname text, plus port text, in scratch fields. At its closing tag these are written into the
 * next connection slot. The productinfo children name, series and firmversion are captured as text
 * and stored together when productinfo closes. Each tag that startTag does not recognize, and each
 * recognized one whose first attribute fails its check, makes startTag return false.
 */
package jp.wellavio.rapscommunicate.xml;

import jp.wellavio.rapscommunicate.dto.ServerInfoDto;

import org.xmlpull.v1.XmlPullParser;

public class GetInfoRapsParser extends ResponseRapsParser{

	private ServerInfoDto serverinfo = new ServerInfoDto();
	private String version = null;
	/**Connectinfo**/
	private String protocol = null;
	private boolean fqdn = false;
	private String hostname = null;
	private int port = 0;
	/**Productinfo**/
	private String name = null;
	private String series = null;
	private String firmversion = null;
	/**Index**/
	private int connectinfoIndex = 0;
	
	public ServerInfoDto getGetInfo() {
		return serverinfo;
	}

	@Override
	protected boolean startResTag(String tag, XmlPullParser parser) {
		int attribute_count = parser.getAttributeCount();
		boolean result = true;
		for(int i = 0; i < attribute_count; i++){
			String attribute = parser.getAttributeName(i);
			if("result".equals(attribute)){
				mResultCode = Integer.valueOf(parser.getAttributeValue(i));
				// Result 1 returns at once, so a version attribute that comes after it is not
				// read.
				if(1 == mResultCode) return true;
			} else if("version".equals(attribute)){
				serverinfo.setVersion(parser.getAttributeValue(i));
			}
		}	
		return result;
	}
	
	@Override
	protected boolean startTag(String tag, XmlPullParser parser) {
		boolean result = true;
		if("serverinfo".equals(tag)){
			// Only the first attribute is checked; serverinfo with any other first attribute is
			// rejected.
			if("version".equals(parser.getAttributeName(0))){
				version = parser.getAttributeValue(0);
				serverinfo.setVersion(version);
			} else {
				result = false;
			}
		} else if("connectinfolist".equals(tag)){
		} else if("connectinfo".equals(tag)){
			if("protocol".equals(parser.getAttributeName(0))){
				protocol = parser.getAttributeValue(0);
				// Only the exact values "http" and "https" are accepted; "HTTP" returns false.
				if(! ("http".equals(protocol) || "https".equals(protocol))){
					result = false;
				}
			} else {
				result = false;
			}
		} else if("hostname".equals(tag)){
			// hostname is rejected unless its first attribute is fqdn="true" or fqdn="false".
			if("fqdn".equals(parser.getAttributeName(0)) && ("true".equals(parser.getAttributeValue(0)) || "false".equals(parser.getAttributeValue(0)))){
				fqdn = "true".equals(parser.getAttributeValue(0));
			} else {
				result = false;
			}
		} else if("port".equals(tag)){
		} else if("productinfo".equals(tag)){
			
		} else if("name".equals(tag)){
			
		} else if("series".equals(tag)){
			
		} else if("firmversion".equals(tag)){
			
		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected boolean tagValue(String tag, XmlPullParser parser) {
		if("hostname".equals(tag)){
			hostname = parser.getText();
		} else if("port".equals(tag)){
			// The port text must be a decimal integer, otherwise Integer.parseInt throws
			// NumberFormatException.
			port = Integer.parseInt(parser.getText());
		} else if("name".equals(tag)){
			name = parser.getText();
		} else if("series".equals(tag)){
			series = parser.getText();
		} else if("firmversion".equals(tag)){
			firmversion = parser.getText();
		}
		return true;
	}

	@Override
	protected boolean endTag(String tag, XmlPullParser parser) {
		if("connectinfo".equals(tag)){
			// The scratch fields are not cleared, so a second connectinfo that lacks hostname or
			// port reuses the first entry's values.
			serverinfo.setConnectInfo(connectinfoIndex, protocol, fqdn, hostname, port);
			connectinfoIndex++;
		} else if("productinfo".equals(tag)){
			serverinfo.setProductInfo(name, series, firmversion);
		}
		return true;
	}
}
