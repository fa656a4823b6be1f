/*
 * Parses broker XML responses into BrokerRouteInfo, BrokerConnectP2pInfo and
 * BrokerNotesNotificationInfo objects. Each public parse method reads the stream through
 * getDocumentElement and requires a results root element. It then walks the root's children in
 * document order, decoding each value with decryptionString under the current encryption scheme.
 * The scheme starts as BASE64, and an enc_type element switches it only for the elements that
 * follow, so element order in the response changes how values decode. Nested routing and port
 * lists go to setRoutingInfo and setPortInfo, which order entries by a 1-based attribute. Any
 * validation or parse error is printed and returned as null, so callers must check for null.
 */
package jp.co.wellavio.touclientlibrary.broker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.wellavio.touclientlibrary.CLibEnum;
import jp.co.wellavio.touclientlibrary.utlility.Base64;
import jp.co.wellavio.touclientlibrary.utlility.EncryptionUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BrokerDataParser {

	/**
	 * Returns null instead of throwing on any malformed input. A result_code element is mandatory,
	 * while routing, device_address, direct_port and ddns_port are optional and leave their fields
	 * at the defaults when absent.
	 */
	public static BrokerRouteInfo parseRouteInfo (InputStream inputStream, byte [] encryptionKey)
	{
		try
		{
			BrokerRouteInfo info = new BrokerRouteInfo();
			// The scheme is kept as the same numeric string form that enc_type carries, so both
			// paths can go through convertEncryptionScheme later.
			int encryptionScheme = Integer.parseInt(CLibEnum.EncryptionScheme.BASE64.toString());

			Element rootNode = getDocumentElement( inputStream );
			// The root must be exactly the results element; any other root aborts the parse.
			if(! CommonConstant.TAG_RESULT.equals( rootNode.getNodeName() )){ throw new Exception("タグ名("+CommonConstant.TAG_RESULT+")が不正です。  TagName:"+ rootNode.getNodeName() ); }

			if(! rootNode.hasChildNodes()){ throw new Exception(CommonConstant.TAG_RESULT + "タグ以下にノードが存在しません。"); }
			NodeList childNodes = rootNode.getChildNodes();

			boolean getResultCode = false;
			for( int i=0; i<childNodes.getLength(); i++){
				Node node = childNodes.item( i );
				// Whitespace between elements appears as "#text" nodes, and these are skipped here
				// rather than rejected as unknown tags.
				if(isNullOrBlankTagName( node.getNodeName() )){ continue; }

				if(CommonConstant.TAG_RESULTCODE.equals( node.getNodeName() )) {
					// Decoded with whatever scheme is in force at this point. If result_code comes
					// before enc_type, it is read as BASE64 even when enc_type later names another
					// scheme.
					String strValue = decryptionString( node.getTextContent(), encryptionScheme, encryptionKey );
					// isNumber goes through Integer.parseInt, so negative codes pass but
					// out-of-range or decimal text is rejected.
					if(CommonFunction.isNullOrBlank(strValue) || !CommonFunction.isNumber( strValue ) ) { throw new Exception( CommonConstant.TAG_RESULTCODE + "の値が不正です。  " + CommonConstant.TAG_RESULTCODE + ":" + strValue ); }
					info.setResultCode( Integer.parseInt( strValue ));
					// Records that result_code was seen, because the code 0 is a valid value and
					// can't serve as the marker.
					getResultCode = true;
					continue;
				}

				if(CommonConstant.TAG_ROUTING.equals( node.getNodeName() )) {
					setRoutingInfo( info, node, encryptionScheme, encryptionKey );
					continue;
				}

				if(CommonConstant.TAG_DEVICE_ADDRESS.equals( node.getNodeName() )) {
					String strValue = decryptionString( node.getTextContent(), encryptionScheme, encryptionKey );
					// The address is stored as decoded text with no format check, and an empty
					// element stores an empty string.
					info.setDirectAddress( strValue );
					continue;
				}

				if(CommonConstant.TAG_DIRECT_PORT.equals( node.getNodeName() )) {
					// The true flag sends the ordered port list to setDirectPorts. The false flag
					// in the ddns_port branch below sends it to setDdnsPorts.
					setPortInfo( info, node, true, encryptionScheme, encryptionKey );
					continue;
				}

				if(CommonConstant.TAG_DDNS_PORT.equals( node.getNodeName() )) {
					setPortInfo( info, node, false, encryptionScheme, encryptionKey );
					continue;
				}

				if(CommonConstant.TAG_ENC_TYPE.equals( node.getNodeName() )) {
					// The enc_type text is read raw and is never decoded, since it defines how the
					// other values are decoded.
					if(CommonFunction.isNullOrBlank( node.getTextContent() ) || ! CLibEnum.EncryptionScheme.isEnumExist( node.getTextContent() )) { throw new Exception( CommonConstant.TAG_ENC_TYPE + "の値が不正です。  " + CommonConstant.TAG_ENC_TYPE + ":" + node.getTextContent() ); }
					encryptionScheme = Integer.parseInt( node.getTextContent() );
					continue;
				}

				// Any element name not handled above aborts the whole parse, so a new response tag
				// needs its own branch here.
				throw new Exception("タグ名("+ CommonConstant.TAG_RESULTCODE +", "+ CommonConstant.TAG_ROUTING +")が不正です。  TagName:"+ node.getNodeName() );
			}
			///////////////////////////////////////////////////////
			if(getResultCode == false ) { throw new Exception( CommonConstant.TAG_RESULTCODE + "タグが存在しません。" ); }

			// Reached only when every child was accepted and result_code was present.
			return info;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Fills the method list of info in priority order. An empty routing element returns without
	 * setting anything, so getMethods stays null. Exceptions are rethrown so the calling parse
	 * method turns them into a null result.
	 */
	private static void setRoutingInfo( BrokerRouteInfo info, Node nodeRouting, int encryptionScheme, byte[] encryptionKey) throws Exception
	{
		try
		{
			ArrayList<String> _methods = new ArrayList<String>();	//Methodsコンテナ
			HashMap<Integer, String> methodsHashMap = new HashMap<Integer, String>();


            // A routing element with no children at all is accepted silently, unlike one whose
            // children hold no method element.
            if( !nodeRouting.hasChildNodes() ) { return; }
            NodeList childNodes = nodeRouting.getChildNodes();

            boolean getMethodFlag = false;
            //////////////////////////
            //配下のNodeを確認
            for(int i=0; i<childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                if( isNullOrBlankTagName( node.getNodeName() ) ){ continue; }

                //////////////////////////////////////
                if(CommonConstant.TAG_METHOD.equals( node.getNodeName() )){
                	getMethodFlag = true;

                	//Methodの属性をチェック
            		NamedNodeMap map = node.getAttributes();
            		// Every method element must carry a priority attribute, and a missing one is
            		// an error rather than a default.
            		Node priorityNode = map.getNamedItem( CommonConstant.ATTRIBUTE_PRIORITY );
            		if(priorityNode == null){ throw new Exception( CommonConstant.ATTRIBUTE_PRIORITY + "属性が存在していません。"); }
            		String strPriorityValue = priorityNode.getNodeValue(); 			//属性値を取得
                	if(CommonFunction.isNullOrBlank( strPriorityValue ) || !CommonFunction.isNumber( strPriorityValue )){ throw new Exception( CommonConstant.ATTRIBUTE_PRIORITY + "属性値が不正です。  "+ CommonConstant.ATTRIBUTE_PRIORITY +":"+ strPriorityValue); }
            		int priority = Integer.parseInt( strPriorityValue );
                	if(priority < 1){ throw new Exception( CommonConstant.ATTRIBUTE_PRIORITY + "属性値が不正です。  "+ CommonConstant.ATTRIBUTE_PRIORITY +":"+ strPriorityValue); }
                	// Converts the 1-based priority to a 0-based map key so that the rebuild loop
                	// below can index from 0.
                	priority--;
                	//重複チェック
            		if( methodsHashMap.get( priority ) != null ){
        				String strText = decryptionString( node.getTextContent(), encryptionScheme, encryptionKey );
                		throw new Exception(CommonConstant.ATTRIBUTE_PRIORITY + "属性値が重複しています。  " + CommonConstant.ATTRIBUTE_PRIORITY + ":" + strText +", Text:" + methodsHashMap.get( priority ) + " : " + strText );
            		}

            		//Text値を登録
            		String strText = decryptionString( node.getTextContent(), encryptionScheme, encryptionKey );
            		// The map is keyed by priority, so document order of the method elements
            		// doesn't matter.
            		methodsHashMap.put( priority, strText );
                    continue;
                }
                //////////////////////////////////////
                throw new Exception("タグ名("+ CommonConstant.TAG_METHOD +")が不正です。  TagName:"+ node.getNodeName() );
            }
            // Children that are only whitespace reach this check with the flag still false and are
            // rejected.
            if(getMethodFlag == false ) { throw new Exception ( CommonConstant.TAG_METHOD + "タグが存在しません。" ); }

            //優先順位に従ってソート
            if(methodsHashMap.size() > 0) {
            	// Walks keys 0 to size-1, which requires the priorities to be exactly 1..n.
            	// Priorities 2,1,3 become keys 1,0,2 and give the list [p1, p2, p3]. Priorities
            	// 1,3 give size 2 but no key 1, so that case throws.
            	for(int i=0; i < methodsHashMap.size(); i++ ) {
            		String value = methodsHashMap.get( i );
            		if(value == null) {	throw new Exception  (CommonConstant.ATTRIBUTE_PRIORITY + "属性値が1からの連番で採番されていません。" ); }
            		_methods.add( value );
            	}
            	info.setMethods( _methods );
            }

		}
        catch(Exception ex) {	throw ex;	}
	}

	/**
	 * Works like setRoutingInfo but for port elements ordered by their id attribute. The
	 * isDirectTag flag picks which list of info receives the result.
	 */
	private static void setPortInfo( BrokerRouteInfo info, Node nodePort, boolean isDirectTag, int encryptionScheme, byte[] encryptionKey) throws Exception
	{
		try
		{
			ArrayList<Integer> _ports = new ArrayList<Integer>();	//Portsコンテナ
			HashMap<Integer, Integer> portsHashMap = new HashMap<Integer, Integer>();

            // An empty port container returns without setting a list, so the matching getter stays
            // null.
            if( !nodePort.hasChildNodes() ) { return; }
            NodeList childNodes = nodePort.getChildNodes();

            boolean getMethodFlag = false;
            //////////////////////////
            //配下のNodeを確認
            for(int i=0; i<childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                if( isNullOrBlankTagName( node.getNodeName() ) ){ continue; }

                //////////////////////////////////////
                if(CommonConstant.TAG_PORT.equals( node.getNodeName() )){
                    getMethodFlag = true;

                    //Portの属性をチェック
                    NamedNodeMap map = node.getAttributes();
                    // Port order comes from the id attribute and not from priority, though the
                    // error text for a missing attribute names priority.
                    Node priorityNode = map.getNamedItem( CommonConstant.TAG_ID );
                    if(priorityNode == null){ throw new Exception( CommonConstant.ATTRIBUTE_PRIORITY + "属性が存在していません。"); }
                    String strPriorityValue = priorityNode.getNodeValue();             //属性値を取得
                    if(CommonFunction.isNullOrBlank( strPriorityValue ) || !CommonFunction.isNumber( strPriorityValue )){ throw new Exception( CommonConstant.TAG_ID + "属性値が不正です。  "+ CommonConstant.TAG_ID +":"+ strPriorityValue); }
                    int priority = Integer.parseInt( strPriorityValue );
                    if(priority < 1){ throw new Exception( CommonConstant.ATTRIBUTE_PRIORITY + "属性値が不正です。  "+ CommonConstant.ATTRIBUTE_PRIORITY +":"+ strPriorityValue); }
                    // Converts the 1-based id to a 0-based key for the contiguous rebuild below.
                    priority--;
                    //重複チェック
                    if( portsHashMap.get( priority ) != null ){
                        String strText = node.getTextContent();
                        throw new Exception(CommonConstant.TAG_ID + "属性値が重複しています。  " + CommonConstant.TAG_ID + ":" + (priority + 1) +", Text:" + portsHashMap.get( priority ) + " : " + strText );
                    }

                    //Text値を登録
                    String strText = decryptionString( node.getTextContent(), encryptionScheme, encryptionKey );
                    // Integer.valueOf throws NumberFormatException when the decoded text isn't an
                    // integer. That aborts the parse, and the public caller returns null.
                    portsHashMap.put( priority, Integer.valueOf(strText) );
                    continue;
                }
                //////////////////////////////////////
                throw new Exception("タグ名("+ CommonConstant.TAG_METHOD +")が不正です。  TagName:"+ node.getNodeName() );
            }
            if(getMethodFlag == false ) { throw new Exception ( CommonConstant.TAG_METHOD + "タグが存在しません。" ); }

            //優先順位に従ってソート
            if(portsHashMap.size() > 0) {
            	// As with methods, ids must run 1..n without gaps. For example, ids 1 and 3 fail
            	// at index 1.
            	for(int i=0; i < portsHashMap.size(); i++ ) {
            		Integer value = portsHashMap.get( i );
            		if(value == null) {	throw new Exception  (CommonConstant.ATTRIBUTE_PRIORITY + "属性値が1からの連番で採番されていません。" ); }
            		_ports.add( value );
            	}

            	// Only one of the two port lists is written per call. A second direct_port element
            	// replaces the list from the first.
            	if(isDirectTag) {
            		info.setDirectPorts( _ports );
            	}else {
            		info.setDdnsPorts( _ports );
            	}
            }
        }
        catch(Exception ex) {	throw ex;	}
	}

	/**
	 * Only result_code, mapped_port and enc_type are accepted under the results root.
	 */
	public static BrokerConnectP2pInfo parseConnectP2pInfo (InputStream inputStream, byte [] encryptionKey)
	{
		try
		{
			BrokerConnectP2pInfo info = new BrokerConnectP2pInfo();
			int encryptionScheme = Integer.parseInt(CLibEnum.EncryptionScheme.BASE64.toString());

			Element rootNode = getDocumentElement( inputStream );
			if(! CommonConstant.TAG_RESULT.equals( rootNode.getNodeName() )){ throw new Exception("タグ名("+CommonConstant.TAG_RESULT+")が不正です。  TagName:"+ rootNode.getNodeName() ); }

			if(! rootNode.hasChildNodes()){ throw new Exception(CommonConstant.TAG_RESULT + "タグ以下にノードが存在しません。"); }
			NodeList childNodes = rootNode.getChildNodes();

			boolean getResultCode = false;
			for( int i=0; i<childNodes.getLength(); i++){
				Node node = childNodes.item( i );
				if(isNullOrBlankTagName( node.getNodeName() )){ continue; }

				if(CommonConstant.TAG_RESULTCODE.equals( node.getNodeName() )) {
					String strValue = decryptionString( node.getTextContent(), encryptionScheme, encryptionKey );
					if(CommonFunction.isNullOrBlank(strValue) || !CommonFunction.isNumber( strValue ) ) { throw new Exception( CommonConstant.TAG_RESULTCODE + "の値が不正です。  " + CommonConstant.TAG_RESULTCODE + ":" + strValue ); }
					info.setResultCode( Integer.parseInt( strValue ));
					getResultCode = true;
					continue;
				}

				// The port is read only if result_code was already parsed as 0 at this point. The
				// initial code is -1, so a mapped_port placed before result_code is skipped and
				// getPort stays -1.
				if(CommonConstant.TAG_MAPPED_PORT.equals( node.getNodeName() )) {
					if(info.getResultCode() == 0 ) {
						// The blank check runs on the raw text before decoding. The decoded value
						// then goes through Integer.parseInt, which throws on non-numeric text.
						if(CommonFunction.isNullOrBlank( node.getTextContent() )){ throw new Exception( CommonConstant.TAG_MAPPED_PORT + "の値が不正です。  " + CommonConstant.TAG_MAPPED_PORT + ":" + node.getTextContent() ); }
						info.setPort( Integer.parseInt( decryptionString( node.getTextContent(), encryptionScheme, encryptionKey  )) );
					}
					continue;
				}

				if(CommonConstant.TAG_ENC_TYPE.equals( node.getNodeName() )) {
					if(CommonFunction.isNullOrBlank( node.getTextContent() ) || ! CLibEnum.EncryptionScheme.isEnumExist( node.getTextContent() )) { throw new Exception( CommonConstant.TAG_ENC_TYPE + "の値が不正です。  " + CommonConstant.TAG_ENC_TYPE + ":" + node.getTextContent() ); }
					encryptionScheme = Integer.parseInt( node.getTextContent() );
					continue;
				}

				throw new Exception("タグ名("+ CommonConstant.TAG_RESULTCODE +", "+ CommonConstant.TAG_MAPPED_PORT +")が不正です。  TagName:"+ node.getNodeName() );
			}
			///////////////////////////////////////////////////////
			if(getResultCode == false ) { throw new Exception( CommonConstant.TAG_RESULTCODE + "タグが存在しません。" ); }

			return info;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Accepts only result_code and enc_type, so the returned object carries just the result code.
	 */
	public static BrokerNotesNotificationInfo parseNotesNotificationInfo (InputStream inputStream, byte [] encryptionKey)
	{
		try
		{
			BrokerNotesNotificationInfo info = new BrokerNotesNotificationInfo();
			int encryptionScheme = Integer.parseInt(CLibEnum.EncryptionScheme.BASE64.toString());

			Element rootNode = getDocumentElement( inputStream );
			if(! CommonConstant.TAG_RESULT.equals( rootNode.getNodeName() )){ throw new Exception("タグ名("+CommonConstant.TAG_RESULT+")が不正です。  TagName:"+ rootNode.getNodeName() ); }

			if(! rootNode.hasChildNodes()){ throw new Exception(CommonConstant.TAG_RESULT + "タグ以下にノードが存在しません。"); }
			NodeList childNodes = rootNode.getChildNodes();

			boolean getResultCode = false;
			for( int i=0; i<childNodes.getLength(); i++){
				Node node = childNodes.item( i );
				if(isNullOrBlankTagName( node.getNodeName() )){ continue; }

				if(CommonConstant.TAG_RESULTCODE.equals( node.getNodeName() )) {
					String strValue = decryptionString( node.getTextContent(), encryptionScheme, encryptionKey );
					if(CommonFunction.isNullOrBlank(strValue) || !CommonFunction.isNumber( strValue ) ) { throw new Exception( CommonConstant.TAG_RESULTCODE + "の値が不正です。  " + CommonConstant.TAG_RESULTCODE + ":" + strValue ); }
					info.setResultCode( Integer.parseInt( strValue ));
					getResultCode = true;
					continue;
				}

				if(CommonConstant.TAG_ENC_TYPE.equals( node.getNodeName() )) {
					if(CommonFunction.isNullOrBlank( node.getTextContent() ) || ! CLibEnum.EncryptionScheme.isEnumExist( node.getTextContent() )) { throw new Exception( CommonConstant.TAG_ENC_TYPE + "の値が不正です。  " + CommonConstant.TAG_ENC_TYPE + ":" + node.getTextContent() ); }
					encryptionScheme = Integer.parseInt( node.getTextContent() );
					continue;
				}

				// Any other element, mapped_port included, is rejected for this response type.
				throw new Exception("タグ名("+ CommonConstant.TAG_ENC_TYPE +", "+ CommonConstant.TAG_RESULTCODE +")が不正です。  TagName:"+ node.getNodeName() );
			}
			///////////////////////////////////////////////////////
			if(getResultCode == false ) { throw new Exception( CommonConstant.TAG_RESULTCODE + "タグが存在しません。" ); }

			return info;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Decodes one element value according to the scheme number. The key is used only by XOR, and
	 * BASE64 ignores it.
	 */
	private static String decryptionString( String text, int encryptionScheme, byte [] bytesKey ) throws IOException
	{
		// Empty input yields an empty string instead of going to a decoder. A blank result_code
		// then fails its isNullOrBlank check.
		if(text == null || text.length() == 0){ return CommonFunction.CONST_VALUE_BLANK; }
		String message = text;

		CLibEnum.EncryptionScheme encryption = CLibEnum.EncryptionScheme.convertEncryptionScheme( String.valueOf(encryptionScheme) );
		switch( encryption )
		{
		 case BASE64:
		 {
			byte [] bytes = Base64.decode( text );
			// BASE64 output is read as UTF-8 text.
			message = new String( bytes, "UTF-8" );
			break;
		 }
		 case XOR:
		 {
			// XOR input is expected as hex text, which is turned into bytes and decrypted with the
			// caller's key.
			byte [] bytesIn = EncryptionUtility.HexStringtoByteArray( text );
			byte [] bytesOut = EncryptionUtility.decryption(bytesKey, bytesIn);
			// Unlike the BASE64 branch, this uses the platform default charset to build the
			// string.
			message = new String( bytesOut );
			break;
		 }
		 // Any other scheme returns the text unchanged rather than failing.
		 default:
			//対応せず
			return text;
		}

		return message;
	}

	/**
	 * Builds a fresh DOM parser on each call and returns the root element. Parse and I/O errors
	 * propagate to the caller.
	 */
	private static Element getDocumentElement( InputStream inputStream ) throws Exception {
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// Turns off external general and parameter entity expansion so that entity
				// references in a response are not fetched.
				documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			}catch( ParserConfigurationException ignored ) {
				//パーサが未対応の場合はそのまま続行
			}
			// Reached even when the features could not be set, because their
			// ParserConfigurationException is ignored.
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse( inputStream );
			return document.getDocumentElement();
		}catch( Exception ex ) { throw ex; }
	}

	/**
	 * True for blank node names and for the "#text" name that DOM gives to text nodes. The parse
	 * loops use it to skip them.
	 */
	private static boolean isNullOrBlankTagName( String str ) throws Exception {
		try {
			return CommonFunction.isNullOrBlank( str ) || CommonConstant.CONST_VALUE_TEXT.equals( str );
		}catch( Exception ex ) { throw ex; }
	}
}
