package jp.co.wellavio.touclientlibrary.broker;

public class BrokerConnectP2pInfo {

	private int _resultCode = -1;
	private String _ipAddress = "";
	private int _port = -1;
	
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
	
	/**
	 * Get Address
	 * @return the IP Address
	 */
	public String getAddress() {
		return _ipAddress;
	}

	/**
	 * Set Address
	 * @param value the IP Address
	 */
	public void setAddress(String value) {
		_ipAddress = value;
	}
	
	/**
	 * Get Port
	 * @return the Port Number
	 */
	public int getPort() {
		return _port;
	}
	
	/**
	 * Set Port
	 * @param value the Port Number
	 */
	public void setPort(int value) {
		_port = value;
	}

}
