/*
 * Holds the element and attribute names that BrokerDataParser expects in broker XML responses. It
 * also holds the DOM node name of text nodes, which the parser uses to skip whitespace between
 * elements.
 */
package jp.co.wellavio.touclientlibrary.broker;

public class CommonConstant {

	public static final String TAG_RESULT		= "results";
	public static final String TAG_RESULTCODE	= "result_code";
	public static final String TAG_ROUTING		= "routing";
	public static final String TAG_ENC_TYPE		= "enc_type";

	public static final String TAG_MAPPED_PORT	= "mapped_port";

	public static final String TAG_METHOD		= "method";
	public static final String ATTRIBUTE_PRIORITY = "priority";

	public static final String TAG_DEVICE_ADDRESS = "device_address";
	public static final String TAG_DIRECT_PORT	= "direct_port";
	public static final String TAG_DDNS_PORT	= "ddns_port";
	public static final String TAG_PORT			= "port";
	public static final String TAG_ID			= "id";

	/**
	 * DOM reports text nodes under this fixed name, and isNullOrBlankTagName compares against it.
	 */
	public static final String CONST_VALUE_TEXT	= "#text";	//TextNode用

}
