/*
 * Mutable IP and port pair used for every destination and mapped address.
 */
package jp.co.wellavio.touclientlibrary.stun;

import java.net.InetAddress;

public class StunSocketAddress
{
	protected InetAddress _address = null;
	protected int _port = 0;
	
	public InetAddress getAddress()
	{
		return _address;
	}
	public void setAddress( InetAddress address)
	{
		this._address = address;
	}

	public int getPort()
	{
		return _port;
	}
	public void setPort( int port )
	{
		this._port = port;
	}
	
	/**
	 * Addresses are compared by their toString text. A port of 0 on this side, or a null address
	 * on either side, always gives false.
	 */
	public boolean isSame( StunSocketAddress socketAddress )
	{
		if ( socketAddress == null )
		{
			return false;
		}
		return _address != null && _port != 0 &&
					socketAddress._address != null && socketAddress._address.toString().equals( _address.toString() ) && socketAddress._port == _port;
	}
}
