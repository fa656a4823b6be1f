/*
 * Runs the first binding request against the primary server and records the outcome in the shared
 * StunClientResults that the behavior and filtering tests read later. A parsed reply fills the
 * mapped address and the direct-connection flag. When the server reports OTHER-ADDRESS, it also
 * fills the alternate destinations. A timeout marks the binding as failed, and then every later
 * test reports not ready.
 */
package jp.co.wellavio.touclientlibrary.stun;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class BasicBindingTest extends StunClientTestBase {

	@Override
	public StunSocketAddress getDestAddress() {
		return _config._addrServer;
	}

	@Override
	public boolean notifyResult(ByteArrayInputStream inputStream, int length) {
		_stunResult = new StunTestResult();
		if (!_stunResult.parse(inputStream, length)) {
			return false;
		}
		// XOR-MAPPED-ADDRESS is preferred and MAPPED-ADDRESS is only a fallback. With neither, the
		// test stays incomplete and nothing is recorded as a success.
		_results._addrMapped = _stunResult.getSocketAddress(StunTypes.STUN_ATTRIBUTE_XORMAPPEDADDRESS);
		if (_results._addrMapped == null) {
			_results._addrMapped = _stunResult.getSocketAddress(StunTypes.STUN_ATTRIBUTE_MAPPEDADDRESS);
		}
		if (_results._addrMapped == null) {
			return false;
		}

		// STUNサーバーにOTHER-ADDRESSが設定されている場合はTest2, Test3を行う。
		StunSocketAddress otherAddress = _stunResult.getSocketAddress(StunTypes.STUN_ATTRIBUTE_OTHER_ADDRESS);
		
		// binding成功!!
		_completed = true;
		_results._bindingTestSuccess = true;
		_results._addrLocal = _config._addrLocal;
		_results._hasOtherAddress = (otherAddress != null);

		// Test1の結果からNATを経由しているかどうかの判断をする。
		byte[] b = _results._addrLocal.getAddress().getAddress();
		StringBuilder sbuf = new StringBuilder();
		for ( int i = 0 ; i < b.length; ++i )
		{
			sbuf.append( 0xff & b[i] ).append( '.' );
		}
		String s1 = new String( sbuf.toString() );
		
		b = _results._addrMapped.getAddress().getAddress();		
		sbuf.setLength( 0 );
		for ( int i = 0 ; i < b.length; ++i )
		{
			sbuf.append( 0xff & b[i] ).append( '.' );
		}
		String s2 = new String( sbuf.toString() );
		
		// Only the IP bytes are compared, rendered as dotted decimal strings, so ports play no
		// part in deciding whether the path is direct.
		_results._isDirect = s1.equals( s2 );

		if (_results._hasOtherAddress) {
			_results._addrAA = otherAddress;

			StunSocketAddress pa = new StunSocketAddress();
			try {
				// _addrPA combines the primary server IP with the port taken from OTHER-ADDRESS.
				pa.setAddress(InetAddress.getByAddress(_config._addrServer.getAddress().getAddress()));
				pa.setPort(otherAddress.getPort());
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			_results._addrPA = pa;
			
			// _addrAP combines the OTHER-ADDRESS IP with the primary server port, and it is where
			// the first behavior stage sends.
			_results._addrAP = _stunResult.getSocketAddress(StunTypes.STUN_ATTRIBUTE_OTHER_ADDRESS);
			_results._addrAP.setPort( _config._addrServer.getPort() );
		}
		
		return true;
	}

	@Override
	public void notifyTimeout() {
		_completed = true;
		_results._bindingTestSuccess = false;
	}

}
