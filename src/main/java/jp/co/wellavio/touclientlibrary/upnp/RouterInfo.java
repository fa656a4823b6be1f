/*
 * Holds a router's discovery location, its access address and its parsed device info, and looks up
 * the control URL for a service type in the device info's parallel lists.
 */
package jp.co.wellavio.touclientlibrary.upnp;

/**
 * ルータ情報
 */
public class RouterInfo {
	/** サービスタイプ */
	public static final String ST_WANIP  = "urn:schemas-upnp-org:service:WANIPConnection:1";
	/** サービスタイプ */
	public static final String ST_WANPPP = "urn:schemas-upnp-org:service:WANPPPConnection:1";

	/** location情報 */
	public String _location;
	/** アクセスIPアドレス */
	public String _internalAddress;
	/** デバイス情報 */
	public UpnpDeviceInfo _deviceInfo;

	/**
	 * サービスタイプに対応したコントロールURLを取得
	 * @param serviceType サービスタイプ
	 * @return コントロールURL
	 */
	public String getControlUrlAtServiceType(String serviceType) {
		String url = null;
		// _deviceInfo must be set first; the match is case-insensitive, the first match wins, and
		// null is returned when none is found.
		for (int i = 0; i < _deviceInfo._services.size(); i++) {
			if (_deviceInfo._services.get(i).equalsIgnoreCase(serviceType)) {
				url = _deviceInfo._controlUrl.get(i);
				break;
			}
		}
		return url;
	}
}
