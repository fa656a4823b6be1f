/*
 * Builds XML request bodies for three broker endpoints (route lookup, P2P connection and push-note
 * notification), encodes each field value with the configured scheme, and posts the body over HTTP
 * or HTTPS on a background thread. Each public request method checks its input and, when XOR is
 * selected, derives a fresh key from the PIN and the current second. It then builds the body,
 * formats the endpoint URL from the stored host, port and protocol, starts a CommunicateThread and
 * returns at once. The thread retries only P2P requests, up to three attempts, parses a 200
 * response with BrokerDataParser and reports the outcome through the listener. The key and
 * conversion item are instance state that each request overwrites.
 */
package jp.co.wellavio.touclientlibrary.broker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.wellavio.touclientlibrary.CLibEnum.CommunicationType;
import jp.co.wellavio.touclientlibrary.CLibEnum.EncryptionScheme;
import jp.co.wellavio.touclientlibrary.CLibInitParam;
import jp.co.wellavio.touclientlibrary.stun.StunInfo;
import jp.co.wellavio.touclientlibrary.upnp.UPnPInfo;
import jp.co.wellavio.touclientlibrary.utlility.Base64;
import jp.co.wellavio.touclientlibrary.utlility.EncryptionUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ブローカ通信を行う
 */
public class BrokerCommunication {

	/**
	 * Receives the outcome of one broker request on the worker thread, not on the caller's thread.
	 * isSuccess is true once any attempt got HTTP 200, and result holds the object parsed for that
	 * request type, which may be null if the parser returned null.
	 */
	public interface BrokerResultListener {
		public void onBrokerConnectFinish(boolean isSuccess, Object result);
	}

	// リスナ
	protected BrokerResultListener _listener = null;

	// アクセス先IPアドレス
	protected String _ipAddress = null;
	// アクセス先ポート
	protected int _port = 0;
	// 暗号化種別
	protected EncryptionScheme _encryptionScheme = EncryptionScheme.NONE;
	// 通信種別
	protected CommunicationType _communicationType = CommunicationType.HTTPS;
	// 変換用アイテム
	protected String _conversionItem = null;
	// 共通鍵
	protected byte[] _symmetricKey = null;


	/**
	 * Private, so instances come only through getInstance, which rejects a null or empty address.
	 * The address is copied into a new String, and a negative port later means the URL carries no
	 * port.
	 */
	private BrokerCommunication(BrokerResultListener listener, String ipAddress, int port, EncryptionScheme encryptionScheme, CommunicationType commType) {
		_listener = listener;
		_ipAddress = new String(ipAddress);
		_port = port;
		_encryptionScheme = encryptionScheme;
		_communicationType = commType;
	}

	public static BrokerCommunication getInstance(BrokerResultListener listener, String ipAddress, int port, EncryptionScheme encryptionScheme, CommunicationType commType) {

		// Returns null instead of throwing when ipAddress is null or empty, so callers must check
		// the result. Port, scheme, communication type and listener are accepted without checks.
		if (ipAddress == null || ipAddress.length() == 0) {
			return null;
		}

		return new BrokerCommunication(listener, ipAddress, port, encryptionScheme, commType);
	}

	/**
	 * ブローカ通信を使用し宛先端末情報を取得する
	 * @return 成功 true / 失敗 false
	 */
	public boolean getRoute(String pinCode, UPnPInfo upnpInfo, StunInfo stunInfo, CLibInitParam initParam) {

		// A true return only means the request was built and the worker thread started; the
		// broker's answer arrives later through the listener. initParam is read unconditionally
		// while building term_info, so it must be non-null. upnpInfo may be null, in which case
		// the upnp_info element is left out.
		if (pinCode == null || pinCode.length() == 0) {
			// PINコードが無効
			return false;
		}

		if (stunInfo == null) {
			// STUN情報が無効
			return false;
		}
		
		// 共通鍵生成
		if (_encryptionScheme == EncryptionScheme.XOR) {
			// The key must exist before the XML is built, because encryptionHexString XORs every
			// field with _symmetricKey. It is regenerated on each call because its seed includes
			// the current time to the second.
			createSymmetricKey(pinCode, _ipAddress);
		}

		// リクエストデータ(XML)生成
		String request = createGetRouteXml(pinCode, upnpInfo, stunInfo, initParam);

		// A null body here comes from a ParserConfigurationException or a transformer failure
		// inside the builder.
		if (request == null || request.length() == 0) {
			// リクエストXMLが生成できなかった場合は、失敗とする
			return false;
		}

		// ブローカ通信開始
		String url;
		if(this._communicationType == CommunicationType.HTTPS){
			if(_port < 0){
				url = String.format("https://%s/cs/GetRoute", _ipAddress);
			}else{
				url = String.format("https://%s:%d/cs/GetRoute", _ipAddress, _port);
			}
		}else{
			if(_port < 0){
				url = String.format("http://%s/cs/GetRoute", _ipAddress);
			}else{
				url = String.format("http://%s:%d/cs/GetRoute", _ipAddress, _port);
			}
		}

		// The thread receives the current key array and conversion item as references. A later
		// request on this object reassigns the outer fields but not the values already handed to
		// this thread.
		CommunicateThread thread = new CommunicateThread(url, 
				request, 
				BrokerInterfaceType.GET_ROUTE,
				_conversionItem,
				_ipAddress,
				_encryptionScheme,
				_symmetricKey);
		thread.start();

		return true;
	}

	/**
	 * ブローカ通信を使用しP2P接続を行う
	 * @return 成功 true / 失敗 false
	 */
	public boolean connectP2P(String pinCode, StunInfo stunInfo) {

		// Follows the same flow as getRoute. stunInfo must be non-null because createConnectP2pXml
		// reads it directly.
		if (pinCode == null || pinCode.length() == 0) {
			// PINコードが無効
			return false;
		}

		// 共通鍵生成
		if (_encryptionScheme == EncryptionScheme.XOR) {
			createSymmetricKey(pinCode, _ipAddress);
		}

		// リクエストデータ(XML)生成
		String request = createConnectP2pXml(pinCode, stunInfo);

		if (request == null || request.length() == 0) {
			// リクエストXMLが生成できなかった場合は、失敗とする
			return false;
		}

		// ブローカ通信開始
		String url;
		// The URL is built as in getRoute, with the path /cs/ConnectP2P.
		if(this._communicationType == CommunicationType.HTTPS){
			if(_port < 0){
				url = String.format("https://%s/cs/ConnectP2P", _ipAddress);
			}else{
				url = String.format("https://%s:%d/cs/ConnectP2P", _ipAddress, _port);
			}
		}else{
			if(_port < 0){
				url = String.format("http://%s/cs/ConnectP2P", _ipAddress);
			}else{
				url = String.format("http://%s:%d/cs/ConnectP2P", _ipAddress, _port);
			}
		}

		// P2P_CONNECTION makes the worker retry, up to three attempts in all, until the parsed
		// result code is 0.
		CommunicateThread thread = new CommunicateThread(url,
				request,
				BrokerInterfaceType.P2P_CONNECTION,
				_conversionItem,
				_ipAddress,
				_encryptionScheme,
				_symmetricKey);
		thread.start();

		return true;
	}

	/**
	 * ブローカ通信を使用しPUSH通知要求を行う
	 * @return 成功 true / 失敗 false
	 */
	public boolean notesNotification(String pinCode, HashMap<String, String> pnParam) {

		// pnParam must be non-null; an empty map is accepted and yields an empty information
		// element. The PIN only seeds the XOR key here, because the notification body carries no
		// pin_code.
		if (pinCode == null || pinCode.length() == 0) {
			// PINコードが無効
			return false;
		}

		if (pnParam == null) {
			// PUSH通知情報が無効
			return false;
		}

		// 共通鍵生成
		if (_encryptionScheme == EncryptionScheme.XOR) {
			createSymmetricKey(pinCode, _ipAddress);
		}

		// リクエストデータ(XML)生成
		String request = createNotesNotificationXml(pnParam);

		if (request == null || request.length() == 0) {
			// リクエストXMLが生成できなかった場合は、失敗とする
			return false;
		}

		// ブローカ通信開始
		String url;
		if(this._communicationType == CommunicationType.HTTPS){
			if(_port < 0){
				url = String.format("https://%s/cs/NotesNotification", _ipAddress);
			}else{
				url = String.format("https://%s:%d/cs/NotesNotification", _ipAddress, _port);
			}
		}else{
			if(_port < 0){
				url = String.format("http://%s/cs/NotesNotification", _ipAddress);
			}else{
				url = String.format("http://%s:%d/cs/NotesNotification", _ipAddress, _port);
			}
		}

		// NOTES_NOTIFICATION requests get a single attempt, whatever its outcome.
		CommunicateThread thread = new CommunicateThread(url,
				request,
				BrokerInterfaceType.NOTES_NOTIFICATION,
				_conversionItem,
				_ipAddress,
				_encryptionScheme,
				_symmetricKey);
		thread.start();

		return true;
	}

	/**
	 * 宛先端末情報取得要求時のリクエストXMLを作成する
	 * @return リクエストXML
	 */
	protected String createGetRouteXml(String pinCode, UPnPInfo upnpInfo, StunInfo stunInfo, CLibInitParam initParam) {
		// Builds a request element holding enc_type in plain text, then pin_code, an optional
		// upnp_info, stun_info and term_info, with each value passed through encryptionHexString.
		// Returns null if the DOM builder cannot be created or serialization fails.
		String result = null;

		DocumentBuilderFactory factory = 
				DocumentBuilderFactory.newInstance();

		// DocumentBuilder取得
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();

			//Document空形式でDomを新規作成
			Document doc = builder.newDocument();
			// Only this builder marks its document standalone; the P2P and notification builders
			// do not.
			doc.setXmlStandalone(true);

			//Node(Element)作成
			Element newElement = doc.createElement("request");
			{
				Element subElement = doc.createElement("enc_type");
				// enc_type stays unencoded, as the enum's toString, while every other field is
				// encoded with that scheme.
				subElement.appendChild(doc.createTextNode(_encryptionScheme.toString()));
				newElement.appendChild(subElement);

				subElement = doc.createElement("pin_code");
				subElement.appendChild(doc.createTextNode(encryptionHexString(pinCode.getBytes())));
				newElement.appendChild(subElement);

				// UPnP情報生成
				if (upnpInfo != null){
					Element upnpInfoElement = doc.createElement("upnp_info");
					{
						Element upnpInfoSubElement;
						upnpInfoSubElement = doc.createElement("mapped_address");
						String mappedAddress = upnpInfo.getMappedAddress();
						// A null or empty address becomes an empty text node, giving an empty
						// element rather than omitting it, so the set of child elements stays
						// fixed.
						if (mappedAddress != null && mappedAddress.length() != 0) {
							upnpInfoSubElement.appendChild(doc.createTextNode(encryptionHexString(mappedAddress.getBytes())));
						}
						else {
							upnpInfoSubElement.appendChild(doc.createTextNode(""));
						}
						upnpInfoElement.appendChild(upnpInfoSubElement);
					}
					newElement.appendChild(upnpInfoElement);
				}

				// STUN情報生成
				Element stunInfoElement = doc.createElement("stun_info");
				{
					Element localAddressElement = doc.createElement("local_address");
					String localAddress = stunInfo.getLocalAddress();

					if (localAddress != null && localAddress.length() != 0) {
						// Address and port are joined before encoding, so the encoded value is the
						// bytes of a string such as "host:5000". The port is included only when
						// the address is non-empty.
						localAddressElement.appendChild(doc.createTextNode(encryptionHexString((localAddress + ":" + stunInfo.getLocalPort()).getBytes())));
					}
					else {
						localAddressElement.appendChild(doc.createTextNode(""));
					}
					stunInfoElement.appendChild(localAddressElement);

					Element MappedStunInfoElement = doc.createElement("mapped_address");
					String mappedStunAddress = stunInfo.getMappedAddress();

					if (mappedStunAddress != null && mappedStunAddress.length() != 0) {
						MappedStunInfoElement.appendChild(doc.createTextNode(encryptionHexString((mappedStunAddress + ":" + stunInfo.getMappedPort()).getBytes())));
					}
					else {
						MappedStunInfoElement.appendChild(doc.createTextNode(""));
					}
					stunInfoElement.appendChild(MappedStunInfoElement);

					Element natBehaviorElement = doc.createElement("nat_behavior");
					String natBehavior = stunInfo.getNatBehavior();

					if (natBehavior != null && natBehavior.length() != 0) {
						natBehaviorElement.appendChild(doc.createTextNode(encryptionHexString(natBehavior.getBytes())));
					}
					else {
						natBehaviorElement.appendChild(doc.createTextNode(""));
					}
					stunInfoElement.appendChild(natBehaviorElement);

					Element natFilteringElement = doc.createElement("nat_filtering");
					String natFiltering = stunInfo.getNatFiltering();

					if (natFiltering != null && natFiltering.length() != 0) {
						natFilteringElement.appendChild(doc.createTextNode(encryptionHexString(natFiltering.getBytes())));
					}
					else {
						natFilteringElement.appendChild(doc.createTextNode(""));
					}
					stunInfoElement.appendChild(natFilteringElement);
				}
				newElement.appendChild(stunInfoElement);

				// 端末情報生成
				TerminalInfo terminalInfo = TerminalInfo.getInstance();
				Element termInfoElement = doc.createElement("term_info");
				{
					Element kindElement = doc.createElement("kind");
					// Each of kind, os and other falls back to TerminalInfo only when the
					// initParam value is null. An empty string from initParam is still used, and
					// it encodes to empty text.
					if(initParam.getTermInfoKind()!=null){
						kindElement.appendChild(doc.createTextNode(encryptionHexString(initParam.getTermInfoKind().getBytes())));
					}else{
						kindElement.appendChild(doc.createTextNode(encryptionHexString(terminalInfo.getKind().getBytes())));
					}
					termInfoElement.appendChild(kindElement);

					Element osElement = doc.createElement("os");
					if(initParam.getTermInfoOs()!=null){
						osElement.appendChild(doc.createTextNode(encryptionHexString(initParam.getTermInfoOs().getBytes())));
					}else{
						osElement.appendChild(doc.createTextNode(encryptionHexString(terminalInfo.getOs().getBytes())));
					}
					termInfoElement.appendChild(osElement);

					Element otherElement = doc.createElement("other");
					if(initParam.getTermInfoOther()!=null){
						otherElement.appendChild(doc.createTextNode(encryptionHexString(initParam.getTermInfoOther().getBytes())));
					}else{
						otherElement.appendChild(doc.createTextNode(encryptionHexString(terminalInfo.getOther().getBytes())));
					}
					termInfoElement.appendChild(otherElement);
				}
				newElement.appendChild(termInfoElement);
			}

			doc.appendChild(newElement);

			// A serialization error surfaces as null from xmlDocumentToString and becomes this
			// method's null result.
			result = xmlDocumentToString(doc);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * P2P接続要求時のリクエストXMLを作成する
	 * @return リクエストXML
	 */
	protected String createConnectP2pXml(String pinCode, StunInfo stunInfo) {
		// Uses the same layout as the route request, minus upnp_info and term_info and without
		// setXmlStandalone.
		String result = null;

		DocumentBuilderFactory factory = 
				DocumentBuilderFactory.newInstance();

		// DocumentBuilder取得
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();

			//Document空形式でDomを新規作成
			Document doc = builder.newDocument();

			//Node(Element)作成
			Element newElement = doc.createElement("request");
			{
				Element subElement = doc.createElement("enc_type");
				subElement.appendChild(doc.createTextNode(_encryptionScheme.toString()));
				newElement.appendChild(subElement);

				subElement = doc.createElement("pin_code");
				subElement.appendChild(doc.createTextNode(encryptionHexString(pinCode.getBytes())));
				newElement.appendChild(subElement);

				// STUN情報生成
				Element stunInfoElement = doc.createElement("stun_info");
				{
					Element localAddressElement = doc.createElement("local_address");
					String localAddress = stunInfo.getLocalAddress();

					if (localAddress != null && localAddress.length() != 0) {
						localAddressElement.appendChild(doc.createTextNode(encryptionHexString((localAddress + ":" + stunInfo.getLocalPort()).getBytes())));
					}
					else {
						localAddressElement.appendChild(doc.createTextNode(""));
					}
					stunInfoElement.appendChild(localAddressElement);

					Element MappedStunInfoElement = doc.createElement("mapped_address");
					String mappedStunAddress = stunInfo.getMappedAddress();

					if (mappedStunAddress != null && mappedStunAddress.length() != 0) {
						MappedStunInfoElement.appendChild(doc.createTextNode(encryptionHexString((mappedStunAddress + ":" + stunInfo.getMappedPort()).getBytes())));
					}
					else {
						MappedStunInfoElement.appendChild(doc.createTextNode(""));
					}
					stunInfoElement.appendChild(MappedStunInfoElement);

					Element natBehaviorElement = doc.createElement("nat_behavior");
					String natBehavior = stunInfo.getNatBehavior();

					if (natBehavior != null && natBehavior.length() != 0) {
						natBehaviorElement.appendChild(doc.createTextNode(encryptionHexString(natBehavior.getBytes())));
					}
					else {
						natBehaviorElement.appendChild(doc.createTextNode(""));
					}
					stunInfoElement.appendChild(natBehaviorElement);

					Element natFilteringElement = doc.createElement("nat_filtering");
					String natFiltering = stunInfo.getNatFiltering();

					if (natFiltering != null && natFiltering.length() != 0) {
						natFilteringElement.appendChild(doc.createTextNode(encryptionHexString(natFiltering.getBytes())));
					}
					else {
						natFilteringElement.appendChild(doc.createTextNode(""));
					}
					stunInfoElement.appendChild(natFilteringElement);
				}
				newElement.appendChild(stunInfoElement);
			}

			doc.appendChild(newElement);

			result = xmlDocumentToString(doc);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * PUSH通知要求時のリクエストXMLを作成する
	 * @return リクエストXML
	 */
	protected String createNotesNotificationXml(HashMap<String, String> notes) {
		// The body contains enc_type, a fixed apl_type of "1" encoded like the other fields, and
		// one note element per map entry.
		String result = null;

		DocumentBuilderFactory factory = 
				DocumentBuilderFactory.newInstance();

		// DocumentBuilder取得
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();

			//Document空形式でDomを新規作成
			Document doc = builder.newDocument();

			//Node(Element)作成
			Element newElement = doc.createElement("request");
			{
				Element subElement = doc.createElement("enc_type");
				subElement.appendChild(doc.createTextNode(_encryptionScheme.toString()));
				newElement.appendChild(subElement);

				subElement = doc.createElement("apl_type");
				subElement.appendChild(doc.createTextNode(encryptionHexString("1".getBytes())));
				newElement.appendChild(subElement);

				Element informationElement = doc.createElement("information");
				{
					// HashMap iteration order is unspecified, so the note elements need not follow
					// the order in which entries were put. A null key or a null value gives an
					// empty param or value element.
					Iterator<Map.Entry<String, String>> i = notes.entrySet().iterator();
					while(i.hasNext()){
						Entry<String ,String> entry = i.next();

						Element noteElement = doc.createElement("note");
						Element subItemElement;

						// キー
						{
							subItemElement = doc.createElement("param");
							String paramKey = entry.getKey();

							if (paramKey != null && paramKey.length() != 0) {
								subItemElement.appendChild(doc.createTextNode(encryptionHexString(paramKey.getBytes())));
							}
							else {
								subItemElement.appendChild(doc.createTextNode(""));
							}
							noteElement.appendChild(subItemElement);
						}

						// 値
						{
							subItemElement = doc.createElement("value");
							String paramValue = entry.getValue();

							if (paramValue != null && paramValue.length() != 0) {
								subItemElement.appendChild(doc.createTextNode(encryptionHexString(paramValue.getBytes())));
							}
							else {
								subItemElement.appendChild(doc.createTextNode(""));
							}
							noteElement.appendChild(subItemElement);
						}

						informationElement.appendChild(noteElement);
					}
				}
				newElement.appendChild(informationElement);
			}

			doc.appendChild(newElement);

			result = xmlDocumentToString(doc);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 共通鍵生成
	 */
	private void createSymmetricKey(String pinCode, String addredd) {
		// When the PIN or address is empty, this returns without touching anything, so the
		// previous key and conversion item stay in place. The public callers already reject empty
		// PINs, and getInstance rejects empty addresses.
		if (pinCode == null || pinCode.length() == 0) {
			return;
		}
		if (addredd == null || addredd.length() == 0) {
			return;
		}

		// システム日付
		SimpleDateFormat simpleDateFormat =
				new SimpleDateFormat ("yyyyMMddHHmmss");
		// The pattern yields 14 digits down to the second, so the seed changes only from one
		// second to the next. For example, PIN "1234" gives an 18-character seed.
		String systemDate = simpleDateFormat.format(new Date());
		// ハッシュ元文字列
		String md5Hash = pinCode + systemDate;

		// The digest of PIN plus time feeds both the key and, as hex, the conversion item sent in
		// the Conversion-item header. The address digest enters only the key.
		byte[] md5HashKey = EncryptionUtility.encryptMd5Hash(md5Hash);
		byte[] md5AddressKey = EncryptionUtility.encryptMd5Hash(addredd);
		_symmetricKey = EncryptionUtility.createSymmetricKey(md5HashKey, md5AddressKey);
		_conversionItem = EncryptionUtility.bytesToHexString(md5HashKey);
	}

	/**
	 * Returns "" for null or empty input under every scheme. XOR gives hex text of the encrypted
	 * bytes and BASE64 encodes the raw bytes. NONE, and any other enum value, rebuild a String
	 * with the platform default charset, the same charset the builders' getBytes calls use.
	 */
	private String encryptionHexString(byte[] source) {
		String result = "";

		if (source == null || source.length == 0) {
			return result;
		}

		switch (_encryptionScheme) {
		case XOR:
			result = EncryptionUtility.bytesToHexString(EncryptionUtility.encryption(_symmetricKey, source));
			break;
		case BASE64:
			result = Base64.encodeBytes(source);
			break;
		case NONE:
		default:
			result = new String(source);
			break;
		}

		return result;
	}

	/**
	 * Serializes the DOM with the factory's identity Transformer. Either transformer exception is
	 * printed and turned into a null return, which every caller treats as a failed build.
	 */
	protected String xmlDocumentToString(Document doc) {
		// Transformerの生成
		Source source = new DOMSource(doc);
		StringWriter stringWriter = new StringWriter();
		final Result result = new StreamResult(stringWriter);

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = transformerFactory.newTransformer();

			// 変換(transform)の実行
			transformer.transform(source, result);

		} catch (TransformerConfigurationException e1) {
			e1.printStackTrace();
			return null;
		} catch (TransformerException e) {
			e.printStackTrace();
			return null;
		}

		return stringWriter.toString();
	}


	/**
	 * Selects the response parser in CommunicateThread.run and decides whether retries happen;
	 * only P2P_CONNECTION retries.
	 */
	protected enum BrokerInterfaceType {
		GET_ROUTE,
		P2P_CONNECTION,
		NOTES_NOTIFICATION
	}

	/**
	 * A non-static inner class: besides the values copied in its constructor, it reads the
	 * enclosing object's _communicationType and _listener rather than copies of its own.
	 */
	protected class CommunicateThread extends Thread {
		// URL
		protected String _url;
		// HTTPリクエストボディ
		protected String _request;
		// ブローカインタフェース種別
		protected BrokerInterfaceType _type;
		// 変換用アイテム
		protected String _conversionItem;
		// アクセス先IPアドレス
		protected String _hostAddress;
		// 暗号化種別
		protected EncryptionScheme _encryptionScheme;
		// 共通鍵
		protected byte[] _symmetricKey;
		
		private final String AUTH_USER_NAME = "<AUTH_USER_NAME>";
		private final String AUTH_PASSWORD = "<AUTH_PASSWORD>";

		public CommunicateThread(String url, 
				String request, 
				BrokerInterfaceType type,
				String conversionItem,
				String hostAddress,
				EncryptionScheme encryptionScheme,
				byte[] symmetricKey) {
			// These defaults are overwritten at once by the arguments, so each field ends up equal
			// to its parameter, null included.
			_url = null;
			_request = null;
			_type = BrokerInterfaceType.GET_ROUTE;
			_hostAddress = null;
			_encryptionScheme = EncryptionScheme.NONE;
			_conversionItem = null;
			_symmetricKey = null;

			_url = url;
			_request = request;
			_type = type;
			_conversionItem = conversionItem;
			_hostAddress = hostAddress;
			_encryptionScheme = encryptionScheme;
			_symmetricKey = symmetricKey;
		}
		
		@Override
		public void run() {
			super.run();
			boolean isSuccess = false;
			Object result = null;
			// P2P接続に成功したか
			boolean isP2PConnected = false;

			// Only P2P_CONNECTION sets isP2P, which later keeps the loop going while the broker's
			// result code is not 0.
			boolean isP2P = false;
			switch(_type){
			case P2P_CONNECTION:
				isP2P = true;
				break;
			default:break;
			}
			
			// 最大リトライ回数
			final int RETRY_MAX = 3;

			// retryCount counts attempts, not retries, so with RETRY_MAX at 3 the loop sends at
			// most three requests.
			int retryCount = 0;

			while(retryCount < RETRY_MAX) {
			    // The process-wide default verifier is replaced by a wrapper that delegates to the
			    // captured previous one. The finally block restores hv after every attempt,
			    // including failed ones.
			    final HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
			            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			                @Override
			                public boolean verify(final String hostname, final SSLSession session)
			                    {
			                        return hv.verify(hostname, session);
			                    }
			            });

			    SSLContext context = null;
			    // 証明書を検証しない TrustManager
			    TrustManager[] tms = new TrustManager[] {
			            new X509TrustManager() {
			                public X509Certificate[] getAcceptedIssuers() {
			                	
			                    return null;
			                }
			                
			                public void checkServerTrusted(X509Certificate[] certs, String authType) throws
			                CertificateException {
			                }
			                
			                public void checkClientTrusted(X509Certificate[] certs, String authType) throws
			                CertificateException {
			                }
			            }
			    };
			    
			    // SSLContext の取得
			    try {
			        context = SSLContext.getInstance("SSL");
			        context.init(null, tms, null);
			    } catch (NoSuchAlgorithmException e) {
			        e.printStackTrace();
			    } catch (KeyManagementException e) {
			        e.printStackTrace();
			    }

				// Incremented before the attempt, so an attempt that throws still uses up one of
				// the three tries.
				retryCount++;

				// Buffers and stream handles are fresh on each attempt, so a failed attempt leaves
				// nothing behind for the next one.
				StringBuffer buffer = new StringBuffer();
				BufferedInputStream bistReader = null;
				BufferedReader reader = null;
				OutputStream os = null;
				ByteArrayInputStream bais = null;
				HttpsURLConnection httpsUrlConnection = null;
				HttpURLConnection httpUrlConnection = null;
				try {
					URL url = new URL(_url);
					// The outer communication type decides which of the two connection references
					// is used; the other stays null, and every later step branches on the same
					// field.
					if(_communicationType == CommunicationType.HTTPS){
						httpsUrlConnection = (HttpsURLConnection)url.openConnection();
					}else{
						httpUrlConnection = (HttpURLConnection)url.openConnection();
					}

					if(_communicationType == CommunicationType.HTTPS){
						// メソッド設定
						httpsUrlConnection.setRequestMethod("POST");
						httpsUrlConnection.setSSLSocketFactory(context.getSocketFactory());
						httpsUrlConnection.setDoInput(true);
						httpsUrlConnection.setDoOutput(true);
						httpsUrlConnection.setUseCaches(false);

						// ダイジェスト認証
						httpsUrlConnection = new DigestAuthenticator().httpsDigestAuth(httpsUrlConnection, AUTH_USER_NAME, AUTH_PASSWORD);
						// The digest helper returns a connection that replaces the local
						// reference. The socket factory, I/O flags and headers are therefore set
						// again on whatever it returned before the body is written.
						httpsUrlConnection.setSSLSocketFactory(context.getSocketFactory());
						httpsUrlConnection.setDoInput(true);
						httpsUrlConnection.setDoOutput(true);
						httpsUrlConnection.setUseCaches(false);
						// The Host header is set to the stored address string rather than derived
						// from the URL. Conversion-item is sent only under XOR and carries the hex
						// digest produced together with the key.
						httpsUrlConnection.setRequestProperty("Host", _hostAddress);
						if (_encryptionScheme == EncryptionScheme.XOR) {
							httpsUrlConnection.setRequestProperty("Conversion-item", _conversionItem);
						}
						os = new BufferedOutputStream(httpsUrlConnection.getOutputStream());
					} else {
						// メソッド設定
						httpUrlConnection.setRequestMethod("POST");
						httpUrlConnection.setDoInput(true);
						httpUrlConnection.setDoOutput(true);
						httpUrlConnection.setUseCaches(false);

						// ダイジェスト認証
						httpUrlConnection = new DigestAuthenticator().httpDigestAuth(httpUrlConnection, AUTH_USER_NAME, AUTH_PASSWORD);
						httpUrlConnection.setDoInput(true);
						httpUrlConnection.setDoOutput(true);
						httpUrlConnection.setUseCaches(false);
						httpUrlConnection.setRequestProperty("Host", _hostAddress);
						if (_encryptionScheme == EncryptionScheme.XOR) {
							httpUrlConnection.setRequestProperty("Conversion-item", _conversionItem);
						}
						os = new BufferedOutputStream(httpUrlConnection.getOutputStream());
					}

					// ボディ設定
					os.write(_request.getBytes("UTF-8"));
					// Closing the stream completes the body. os is then set to null so the finally
					// block does not close it a second time.
					os.close();
					// クローズ済み
					os = null;

					// リクエスト送信
					int responseCode = _communicationType == CommunicationType.HTTPS ? httpsUrlConnection.getResponseCode() : httpUrlConnection.getResponseCode();

					// getResponseCode sends the request and waits for the reply. Any status other
					// than 200 ends the attempt without setting isSuccess and without an
					// exception.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						// 200
						bistReader = new BufferedInputStream(_communicationType == CommunicationType.HTTPS ? httpsUrlConnection.getInputStream() : httpUrlConnection.getInputStream());
						// InputStreamReader uses the platform default charset, and readLine strips
						// line breaks. A multi-line response is therefore joined into one line
						// before being re-encoded as UTF-8 for the parser.
						reader = new BufferedReader(new InputStreamReader(bistReader));
						String tmpString = null;

						while (true) {
							tmpString = reader.readLine();
							if (tmpString == null) {
								break;
							}

							buffer.append(tmpString);
						}

						bais = new ByteArrayInputStream(buffer.toString().getBytes("UTF-8"));

						// XMLの解析
						switch (_type) {
						case GET_ROUTE:
							// Each parser receives the key this thread was given, which is the key
							// the request body was encoded with.
							result = BrokerDataParser.parseRouteInfo(bais, _symmetricKey);
							break;
						case NOTES_NOTIFICATION:
							result = BrokerDataParser.parseNotesNotificationInfo(bais, _symmetricKey);
							break;
						case P2P_CONNECTION:
							result = BrokerDataParser.parseConnectP2pInfo(bais, _symmetricKey);
							// Only a non-null P2P result with result code 0 counts as connected.
							// Any other code, even with HTTP 200, lets the loop try again while
							// attempts remain.
							if (result != null && ((BrokerConnectP2pInfo) result).getResultCode() == 0) {
								isP2PConnected = true;
							}
							break;
						default:
							break;
						}

						// 正常受信
						isSuccess = true;
					}
				} catch (MalformedURLException e) {
					// Exceptions are only printed; isSuccess and result keep whatever earlier
					// attempts set.
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}  finally {
					// Each resource is closed separately, so a failing close does not skip the
					// rest.
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (bistReader != null) {
						try {
							bistReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (httpsUrlConnection != null) {
						httpsUrlConnection.disconnect();
					}
					
					if (httpUrlConnection != null) {
						httpUrlConnection.disconnect();
					}

					if (bais != null) {
						try {
							bais.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// 既定のホスト名検証を元に戻す
					HttpsURLConnection.setDefaultHostnameVerifier(hv);
				}

				// Non-P2P requests stop after the first attempt. isSuccess and result are not
				// reset between attempts, so a P2P request whose first attempt got HTTP 200 with
				// code 5 and whose next two attempts threw IOException still reports isSuccess
				// true with that first parsed result.
				if (isP2P == false || isP2PConnected) {
					// P2P接続でない場合、またはP2P接続に成功した場合は、リトライは行わない
					break;
				}
			}

			// ユーザーコールバック
			if (_listener != null) {
				// Called once per thread after the loop, on this worker thread. With a null
				// listener the outcome is not reported to anyone.
				_listener.onBrokerConnectFinish(isSuccess, result);
			}
		}
	}

}
