package jp.co.wellavio.touclientlibrary.broker;

import java.util.ArrayList;

public class BrokerRouteInfo {

	/**
	 * ResultCode
	 */
	private int _resultCode = -1;
	/**
	 * Method
	 */
	private ArrayList<String> _methods = null;
	private String _directAddress = null;
	private ArrayList<Integer> _directPorts = null;
	private ArrayList<Integer> _ddnsPorts = null;
	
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
	 * Get Methods
	 * @return Methods
	 */
	public ArrayList<String> getMethods() {
		return _methods;
	}

	/**
	 * Set Methods
	 * @param value Methods
	 */
	public void setMethods(ArrayList<String> value) {
		this._methods = value;
	}

	/**
	 * Get DirectAddress
	 * @return the device address
	 */
	public String getDirectAddress() {
		return _directAddress;
	}

	/**
	 * Set DirectAddress
	 * @param value the device address
	 */
	public void setDirectAddress(String value) {
		this._directAddress = value;
	}
	
	/**
	 * Get DirectPorts
	 * @return the Port Number
	 */
	public ArrayList<Integer> getDirectPorts() {
		return _directPorts;
	}
	
	/**
	 * Set DirectPorts
	 * @param value the Port Number
	 */
	public void setDirectPorts(ArrayList<Integer> value) {
		_directPorts = value;
	}

	/**
	 * Get DdnsPorts
	 * @return the Port Number
	 */
	public ArrayList<Integer> getDdnsPorts() {
		return _ddnsPorts;
	}
	
	/**
	 * Set DdnsPorts
	 * @param value the Port Number
	 */
	public void setDdnsPorts(ArrayList<Integer> value) {
		_ddnsPorts = value;
	}
}
