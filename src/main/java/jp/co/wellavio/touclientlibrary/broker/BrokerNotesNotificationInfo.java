package jp.co.wellavio.touclientlibrary.broker;

public class BrokerNotesNotificationInfo {

	private int _resultCode = -1;
	
	/**
	 * Get ResultCode
	 * @return The Result Code
	 */
	public int getResultCode() {
		return _resultCode;
	}

	/**
	 * Set ResultCode
	 * @param value The Result Code
	 */
	public void setResultCode(int value) {
		_resultCode = value;
	}

}
