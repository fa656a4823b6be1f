/*
 * SAX handler that captures the text of the NewExternalIPAddress element from a response.
 * startDocument clears the previous value, so getExternalIPAddress returns null when the element
 * never appears.
 */
package jp.co.wellavio.touclientlibrary.upnp;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * GetExternalIPAddress解析 Xml内容解析パーサ.
 * 
 */
public class GetExternalIPAddressParser extends DefaultHandler {

	/** 外部IPアドレス取得フラグ */
	private boolean _isExternalIP;

	/** 外部IPアドレス */
	private String _externalIPAddress;

	/**
	 * 外部IPアドレス取得.
	 * @return 外部IPアドレス
	 */
	public String getExternalIPAddress() {
		return _externalIPAddress;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {

		super.startDocument();
		// 変数初期化
		_externalIPAddress = null;
		_isExternalIP = false;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if ("NewExternalIPAddress".equals(qName)) {
			_isExternalIP = true;
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		// The flag is cleared after the first text chunk, so later chunks of a split value and
		// later text in the document are ignored.
		if (_isExternalIP) {
			String _externalIP = new String(ch, start, length);
			_externalIPAddress = _externalIP;
			_isExternalIP = false;
		}
	}
}
