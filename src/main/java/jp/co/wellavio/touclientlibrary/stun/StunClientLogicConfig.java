/*
 * Captures the local IP at construction, and the primary server address through setServerAddress,
 * which must be called before binding runs. Resolution failures are only printed, and the address
 * object is still created with a null address. A server address left null this way ends the send
 * loop.
 */
package jp.co.wellavio.touclientlibrary.stun;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.wellavio.touclientlibrary.utlility.TouClientUtility;

public class StunClientLogicConfig {
	public StunSocketAddress _addrLocal = null;
	public StunSocketAddress _addrServer = null;
	public boolean _timeoutIsInstant = false;
	public int _timeoutSeconds = 0;
	public int _maxAttempts = 0;
	public boolean _behaviorTest = false;
	public boolean _filteringTest = false;

	public StunClientLogicConfig()
	{
		try
		{
			_addrLocal = new StunSocketAddress();
			_addrLocal.setAddress( InetAddress.getByName( TouClientUtility.getLocalIpAddress() ));
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
	}

	public void setServerAddress( String serverAddress, int port )
	{
		try
		{
			_addrServer = new StunSocketAddress();
			_addrServer.setAddress(InetAddress.getByName(serverAddress));
			_addrServer.setPort(port);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
	}
}
