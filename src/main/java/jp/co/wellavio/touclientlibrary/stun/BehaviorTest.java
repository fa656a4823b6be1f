/*
 * Probes how the NAT maps the client's port by sending binding requests to the server's alternate
 * IP and comparing the mapped addresses that come back. The first instance sends to _addrAP. A
 * second instance, switched by setTest3, sends to _addrAA, and it becomes ready only when the
 * first got a reply whose mapping differed from the binding test's mapping.
 */
package jp.co.wellavio.touclientlibrary.stun;

import java.io.ByteArrayInputStream;

public class BehaviorTest extends StunClientTestBase {
	protected boolean _isTest3 = false;
	public void setTest3(boolean v)
	{
		_isTest3 = v;
	}

	@Override
	public boolean isReadyToRun()
	{
		boolean ret = !_completed && _results._bindingTestSuccess && _results._hasOtherAddress && !_results._behaviorTestSuccess;
		if ( _isTest3 )
		{
			ret = ret && _results._addrMappingAP != null;
		}
		return ret; 
	}
	
	@Override
	public void preRunCheck()
	{
		// With no NAT the result is fixed without sending anything. Marking success also keeps the
		// second-stage instance from becoming ready.
		if ( !_isTest3 && _results._bindingTestSuccess && _results._isDirect )
		{
			_completed = true;
			_results._behaviorTestSuccess = true;
			_results._behavior = NatBehavior.DirectMapping;
		}
	}
	
	@Override
	public StunSocketAddress getDestAddress()
	{
		return !_isTest3 ? _results._addrAP : _results._addrAA;
	}

	@Override
	public boolean notifyResult(ByteArrayInputStream inputStream, int length) {
		_stunResult = new StunTestResult();
		
		if (!_stunResult.parse(inputStream, length)) {
			return false;
		}
	
		StunSocketAddress socketAddress = _stunResult.getSocketAddress(StunTypes.STUN_ATTRIBUTE_XORMAPPEDADDRESS);
		if (socketAddress == null) {
			socketAddress = _stunResult.getSocketAddress(StunTypes.STUN_ATTRIBUTE_MAPPEDADDRESS);
		}
		if (socketAddress == null) {
			return false;
		}
		
		_completed = true;
		if ( _isTest3 )
		{
			_results._addrMappingAA = socketAddress;
			_results._behaviorTestSuccess = true;
			// Compares the mapping seen from the alternate IP on the alternate port with the one
			// the first stage saw from the same IP on the primary port.
			if ( socketAddress.isSame( _results._addrMappingAP ) )
			{
				_results._behavior = NatBehavior.AddressDependentMapping;
			}
			else
			{
				_results._behavior = NatBehavior.AddressAndPortDependentMapping;
			}
		}
		else
		{
			_results._addrMappingAP = socketAddress;
			// A mismatch leaves _behaviorTestSuccess false, which is what lets the second-stage
			// instance run.
			if ( _results._addrMappingAP.isSame( _results._addrMapped ) )
			{
				_results._behaviorTestSuccess = true;
				_results._behavior = NatBehavior.EndpointIndependentMapping;
			}
		}
		
		return true;
	}

	@Override
	public void notifyTimeout() {
		_completed = true;
		_results._behaviorTestSuccess = false;
	}

}
