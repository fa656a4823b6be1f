/*
 * Holds what one UPnP device's description and the later SOAP queries reveal: base URL, vendor,
 * router name, service URNs with their control URLs, and the external addresses the router
 * reported.
 */
package jp.co.wellavio.touclientlibrary.upnp;

import java.util.ArrayList;

/**
 * UPnPデバイス情報クラス
 */
public class UpnpDeviceInfo {

	public String _baseUrl;    // 基底URL
	public String _vendor;     // ベンダ
	public String _router;     // ルータ
	/**
	 * Read by the same index as _controlUrl, so entry i of each list must describe the same
	 * service.
	 */
	public ArrayList<String> _services;                // サービスURN
	public ArrayList<String> _controlUrl;              // サービスコントロールURL
	public ArrayList<String> _externalAddress;         // IGDにおける外部アドレス

	/**
	 * コンストラクタ
	 */
	public UpnpDeviceInfo() {
		_baseUrl = null;
		_vendor = null;
		_router = null;
		_services = new ArrayList<String>();
		_controlUrl = new ArrayList<String>();
		_externalAddress = new ArrayList<String>();
	}

	/**
	 * 外部IPアドレスを取得します
	 *
	 * @return アドレス
	 */
	public String getExternalAddress() {
		// Returns the first non-null, non-empty address, or an empty string, never null, when
		// there is none.
		for (String address : _externalAddress) {
			if (address != null && address.length() != 0) {
				return address;
			}
		}

		return "";
	}

}
