/*
 * SAX handler that reads a UPnP device description and builds a UpnpDeviceInfo from it.
 * Element-start events set one-shot flags, and the next characters event stores the text for the
 * flagged element. Service types and control URLs are collected only after a deviceType of
 * WANConnectionDevice is seen and until a device element closes. endDocument turns each control
 * URL into an absolute URL using URLBase or the location URL, then copies services and URLs into
 * the device info lists in index order.
 */
package jp.co.wellavio.touclientlibrary.upnp;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * device_descrittion.xml 解析パーサ
 */
public class DeviceDescriptionParser extends DefaultHandler {
	/** URLBase取得フラグ */
	private boolean _isUrlBase;
	/** デバイス種別情報取得フラグ */
	private boolean _isNeedDeviceType;

	/** デバイス種別取得準備フラグ */
	private boolean _isDeviceType;
	/** デバイスサービス名取得準備フラグ */
	private boolean _isService;
	/**
	 * Stay set once a value is already stored, but the null checks keep only the first
	 * friendlyName and manufacturer text.
	 */
	private boolean _isFriendlyName;
	private boolean _isManufacturer;
	/** コントロールURL取得準備フラグ */
	private boolean _isControlURL;

	/**
	 * Next free slots in _service and _control; they advance independently, while ensureCapacity
	 * keeps both arrays the same length.
	 */
	private int _index1;
	private int _index2;

	/**
	 * Entry i of _service pairs with entry i of _control by order of appearance; unused slots stay
	 * null.
	 */
	private String[] _service;
	private String[] _control;

	/**
	 * convertControlUrl shortens a local copy of this value, so every conversion sees the original
	 * location.
	 */
	private String _locationUrl;

	private UpnpDeviceInfo _deviceInfo;
	
	/**
	 * コンストラクタ
	 */
	public DeviceDescriptionParser(String locationUrl) {
		// getDeviceInfo returns null until parsing starts, because startDocument creates the
		// object.
		_deviceInfo = null;
		_locationUrl = locationUrl;
	}

	/**
	 * デバイス情報を取得
	 * @return
	 */
	public UpnpDeviceInfo getDeviceInfo() {
		return _deviceInfo;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// 変数初期化
		_deviceInfo = new UpnpDeviceInfo();

		_isUrlBase = false;
		_isNeedDeviceType = false;

		_isDeviceType = false;
		_isService = false;
		_isFriendlyName = false;
		_isManufacturer = false;
		_isControlURL = false;

		_index1 = 0;
		_index2 = 0;
		// Initial capacity of 16 pairs; ensureCapacity grows both arrays when more arrive.
		_service = new String[16];
		_control = new String[16];
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();

		// すべてのコントロールURLを標準形式に補正
		for (int i = 0; i < _control.length; i++) {
			if (null == _control[i]) {
				break;
			}
			_control[i] = convertControlUrl(_control[i]);
		}

		// コントロールURLをデバイス情報に紐づけ
		_deviceInfo._services.clear();
		_deviceInfo._controlUrl.clear();

		// Null entries are skipped, so the index pairing between the two lists holds only when
		// each serviceType is matched by a controlURL.
		for (int i = 0; i < _control.length; i++) {
			if (null != _service[i]) {
				_deviceInfo._services.add(_service[i]);
			}
			if (null != _control[i]) {
				_deviceInfo._controlUrl.add(_control[i]);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if ("URLBase".equals(qName)) {
			_isUrlBase = true;
		} else if ("deviceType".equals(qName)) {
			_isDeviceType = true;
		} else if ("friendlyName".equals(qName)) {
			_isFriendlyName = true;
		} else if ("manufacturer".equals(qName)) {
			_isManufacturer = true;
		} else if ("serviceType".equals(qName)) {
			// serviceType and controlURL are recorded only inside a WANConnectionDevice, so other
			// devices' services are ignored.
			if (_isNeedDeviceType) {
				_isService = true;
			}
		} else if ("controlURL".equals(qName)) {
			if (_isNeedDeviceType) {
				_isControlURL = true;
			}				
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// Closing any device element ends WAN capture; a later WANConnectionDevice deviceType
		// turns it on again.
		if ("device".equals(qName)) {
			_isNeedDeviceType = false;
			_isDeviceType = false;
			_isService = false;
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		// SAX may split element text across several characters calls; each flag is cleared after
		// use, so only the first chunk is kept.
		String value = new String(ch, start, length);
		if (_isUrlBase) {
			_deviceInfo._baseUrl = value;
			_isUrlBase = false;
		}

		/* WANConnectionDevice 関連のデバイスサービス/コントロールURL取得 */
		if (_isDeviceType) {
			// Exact, case-sensitive match against the full device type URN.
			if ("urn:schemas-upnp-org:device:WANConnectionDevice:1".equals(value)) {
				_isNeedDeviceType = true;
			}
		}

		if (_isService) {
			ensureCapacity(_index1);
			_service[_index1] = value;
			_index1++;
			_isService = false;
		}

		if (_isFriendlyName) {
			if (_deviceInfo._router == null) {
				_deviceInfo._router = value;
				_isFriendlyName = false;
			}
		}

		if (_isManufacturer) {
			if (_deviceInfo._vendor == null) {
				_deviceInfo._vendor = value;
				_isManufacturer = false;
			}
		}

		if (_isControlURL) {
			ensureCapacity(_index2);
			_control[_index2] = value;
			_index2++;
			_isControlURL = false;
		}
	}

	/**
	 * サービス/コントロールURL格納配列を必要に応じて拡張する
	 * @param index 格納先インデックス
	 */
	private void ensureCapacity(int index) {
		if (index >= _service.length || index >= _control.length) {
			// Example: both lengths 16 and index 16 give max(32, 17) = 32, doubling the capacity.
			int size = Math.max(Math.max(_service.length, _control.length) * 2, index + 1);
			_service = Arrays.copyOf(_service, size);
			_control = Arrays.copyOf(_control, size);
		}
	}

	/**
	 * コントロールURLを標準形式に変換する
	 * @param controlUrl 変換前コントロールURL
	 * @return 変換後コントロールURL
	 */
	protected String convertControlUrl(String controlUrl) {
		// Tries three strategies in order: an already absolute http URL, then URLBase, then the
		// location URL.
		String url = controlUrl;
		/* パターン１ 先頭が http:// で開始される場合はそのままの値とする。 */
		if (url.startsWith("http://")) {
			return url;
		}

		/* パターン２ baseUrl が http:// で開始される場合の処理 */
		if (null != _deviceInfo._baseUrl) {
			if (_deviceInfo._baseUrl.startsWith("http://")) {
				// baseUrl 末尾や controlUrl 先頭のスラッシュの個数に応じて調整
				if (_deviceInfo._baseUrl.endsWith("/") && url.startsWith("/")) {
					// baseUrl / controlUrl のどちらにもスラッシュが存在する場合は重複分を削除する
					url = _deviceInfo._baseUrl.substring(0,
							_deviceInfo._baseUrl.length() - 1)
							+ url;
				} else if (!_deviceInfo._baseUrl.endsWith("/")
						&& !url.startsWith("/")) {
					// baseUrl / controlUrl のどちらにもスラッシュが存在しない場合はスラッシュを挿入する
					url = _deviceInfo._baseUrl + "/" + url;
				} else {
					// baseUrl / controlUrl のどちらかにスラッシュが存在する場合は単純に連結する
					url = _deviceInfo._baseUrl + url;
				}
				return url;
			}
		}

		/*
		 * パターン３ 上記条件を満たさない場合、
		 * Locationの管理情報部と階層情報部を除外した文字列を接頭辞として追加する。 例：
		 * http://192.168.11.1:40000/desc/landevicedesc.xml --＞
		 * http://192.168.11.1:40000/desc
		 */
		// Locationが「.xml」で終わらない場合
		if (!_locationUrl.endsWith(".xml")) {
			String locationUrl = _locationUrl;
			// 最後の「/」より後に、「.」があるかどうかを精査する
			if ((locationUrl.lastIndexOf("/")) < (locationUrl.lastIndexOf("."))) {
				locationUrl = locationUrl.substring(0,
						locationUrl.lastIndexOf("/"));
			}
			// baseUrl 末尾や controlUrl 先頭のスラッシュの個数に応じて調整
			if (locationUrl.endsWith("/") && url.startsWith("/")) {
				// baseUrl / controlUrl のどちらにもスラッシュが存在する場合は重複分を削除する
				url = locationUrl.substring(0, locationUrl.length() - 1) + url;
			} else if (!locationUrl.endsWith("/") && !url.startsWith("/")) {
				// baseUrl / controlUrl のどちらにもスラッシュが存在しない場合はスラッシュを挿入する
				url = locationUrl + "/" + url;
			} else {
				// baseUrl / controlUrl のどちらかにスラッシュが存在する場合は単純に連結する
				url = locationUrl + url;
			}
			return url;

		} else {
			/*
			 * Locationが.xmlで終わる場合は、
			 * LocationのURLからスキーム部とホスト部を抜き出し、それに対してController URLを連結する。
			 * 例：LocationがURL http://192.168.1.1/abcab.xml
			 * →http://192.168.1.1
			 */
			String[] lUrls = _locationUrl.split("/");
			if (lUrls.length >= 3){
				url = lUrls[0]+"//"+lUrls[2];
				if (controlUrl.startsWith("/")){
					url += controlUrl;
				} else {
					url += '/' + controlUrl;
				}
			} else {
				// With fewer than three parts there is no host to extract, so the whole location
				// is prefixed unchanged.
				url = _locationUrl + url;
			}
			return url;
		}
	}
}
