package jp.co.wellavio.touclientlibrary.upnp;

/** 
 * ルータに設定されたUPnP情報
 */
public class UPnPInfo {

	/** マップされているIPアドレス */
	protected String _mappedAddress = null;

	/**
	 * コンストラクタ
	 * @param mappedAddress マップされているIPアドレス
	 */
	private UPnPInfo(String mappedAddress) {
		_mappedAddress = mappedAddress;
	}
	
	
	/**
	 * ルータに設定されたIPアドレス.
	 * @return the _mappedAddress
	 */
	public String getMappedAddress() {
		return _mappedAddress;
	}


	/**
	 * ルータに設定されたIPアドレス.
	 * @param mappedAddress the mappedAddress to set
	 */
	public void setMappedAddress(String mappedAddress) {
		this._mappedAddress = mappedAddress;
	}


	/**
	 * インスタンス生成
	 * @param mappedAddress マップされているIPアドレス
	 * @return インスタンス
	 */
	public static UPnPInfo getInstance(String mappedAddress) {
		// Null or empty input gives no instance, so an object made here starts with a non-empty
		// address. The setter does no such check.
		if (mappedAddress == null || mappedAddress.isEmpty()) {
			return null;
		}
		return new UPnPInfo(mappedAddress);
	}
}
