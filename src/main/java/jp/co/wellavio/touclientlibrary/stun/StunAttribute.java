/*
 * Decodes one address-type STUN attribute from a response stream and turns it into a
 * StunSocketAddress. parse must run first: it fills the type, family, port and raw address bytes.
 * xor then undoes the encoding of an XOR-MAPPED-ADDRESS using the magic cookie and transaction ID,
 * and createSocketAddress builds the result.
 */
package jp.co.wellavio.touclientlibrary.stun;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * STUNの結果 属性情報
 */
public class StunAttribute
{
	protected int					_type	= 0;		// 属性種別
	protected byte					_protocolFamily	= (byte)0;
	protected int					_port	= 0;		// ポート番号
	protected byte[]				_address	= null;		// IPアドレス
	
	public boolean parse( ByteArrayInputStream inputStream )
	{
		boolean ret = true;
		byte[] buff = new byte[2];
		try
		{
			inputStream.read( buff );
			_type = (((buff[0] & 0xff) << 8) + ((buff[1] & 0xff)));

			inputStream.read( buff );
			int length = (((buff[0] & 0xff) << 8) + ((buff[1] & 0xff)));
			// The value must hold at least the reserved byte, the family byte and the port. The
			// rest becomes the address, e.g. length 8 leaves 4 bytes and length 20 leaves 16.
			if ( length < 4 )
			{
				return false;
			}
			
			byte[] b1 = new byte[1];
			// The first byte read is the reserved byte, which is discarded when the family byte
			// overwrites it.
			inputStream.read( b1 );
			inputStream.read( b1 );
			_protocolFamily = b1[0];

			inputStream.read( buff );
			_port = (((buff[0] & 0xff) << 8) + ((buff[1] & 0xff)));

			_address = new byte[length - 4];
			inputStream.read( _address );
		}
		catch (IOException e)
		{
			e.printStackTrace();
			ret = false;
		}		
		return ret;
	}
	
	public void xor( byte[] MagicCookie, byte[] transactionID )
	{
		// The port is XORed with the cookie's first two bytes, e.g. 0x1234 with a cookie starting
		// 0x21 0x12 gives 0x3326.
		_port ^= (((MagicCookie[0] & 0xff) << 8) + MagicCookie[1]);
		if ( _address.length == 4 )
		{
			for ( int i = 0 ; i < _address.length; ++i )
			{
				_address[i] ^= MagicCookie[i];
				_address[i] &= 0xff;
			}
		}
		else
		{
			// Longer addresses XOR bytes 0-3 with the cookie and bytes 4-15 with the first 12
			// transaction ID bytes.
			for ( int i = 0 ; i < _address.length; ++i )
			{
				if ( i < 4 )
				{
					_address[i] ^= MagicCookie[i];
					_address[i] &= 0xff;
				}
				else if (  i >= 4 && i < 16 )
				{
					_address[i] ^= transactionID[i-4];
					_address[i] &= 0xff;
				}
			}
		}
	}

	public StunSocketAddress createSocketAddress()
	{
		StunSocketAddress socketAddress = null;
		try
		{
			socketAddress = new StunSocketAddress();
			// getByAddress rejects lengths other than 4 or 16. The object is then returned with a
			// null address and port 0, so callers must check getAddress().
			socketAddress.setAddress( InetAddress.getByAddress( _address ) );			
			socketAddress.setPort( _port );
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		return socketAddress;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sbuf = new StringBuilder();
		sbuf.append( String.format( "type:0x%04x", _type ) )
			.append( String.format( " protocolFamily:%02x", _protocolFamily ) )
			.append( " port:" + _port );

		StringBuilder ipaddress = new StringBuilder();
		for ( int i = 0 ; i < _address.length; ++i )
		{
			if (i != 0)
			{
				ipaddress.append( "." );
			}
			ipaddress.append( (int)_address[i] & 0xff );
		}
		sbuf.append( " address:" + ipaddress.toString() );
		
		return sbuf.toString();
	}
}
