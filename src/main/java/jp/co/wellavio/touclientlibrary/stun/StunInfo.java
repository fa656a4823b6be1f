/*
 * Summary handed to the listener once the tests finish. Addresses are host-address strings, and
 * the local port is the sending socket's own port rather than a configured one. Behavior and
 * filtering hold text converted from the enums by StunUtlility. Fields not filled keep null or 0.
 */
package jp.co.wellavio.touclientlibrary.stun;

public class StunInfo {
	protected String _localAddress = null;
	protected int _localPort = 0;
	protected String _mappedAddress = null;
	protected int _mappedPort = 0;
	protected String _natBehavior = null;
	protected String _natFiltering = null;
	
	public String getLocalAddress()			{	return _localAddress;	}
	public void setLocalAddress( String a )	{	_localAddress = a;		}
	public int getLocalPort()				{	return _localPort;		}
	public void setLocalPort( int n )		{	_localPort = n;			}
	
	public String getMappedAddress()		{	return _mappedAddress;	}
	public void setMappedAddress( String a ){	_mappedAddress = a;		}
	public int getMappedPort()				{	return _mappedPort;		}
	public void setMappedPort( int n )		{	_mappedPort = n;		}
	public String getNatBehavior()			{	return _natBehavior;	}
	public void setNatBehavior( String b )	{	_natBehavior = b;		}
	public String getNatFiltering()			{	return _natFiltering;	}
	public void setNatFiltering( String f )	{	_natFiltering = f;		}
}
