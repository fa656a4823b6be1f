package jp.co.wellavio.touclientlibrary.stun;

import java.io.ByteArrayInputStream;

/**
 * Probes the NAT's filtering by asking the primary server to answer from a changed address or
 * port. The first-stage instance requests a change of both IP and port. A reply means
 * endpoint-independent filtering and sets _gotTest2Response, which blocks the second stage. After
 * a first-stage timeout, the second-stage instance (switched by setTest3) requests a port change
 * only, and reads its reply or timeout as the filtering kind.
 */
public class FilteringTest extends StunClientTestBase {
	protected boolean _isTest3 = false;
	public void setTest3(boolean v)
	{
		_isTest3 = v;
	}
	
	public FilteringTest()
	{
		
	}
	
	@Override
	public boolean isReadyToRun() {
		// Both stages share this check. The second stage runs only because a first-stage timeout
		// leaves _filteringTestSuccess and _gotTest2Response false.
		return !_completed && _results._bindingTestSuccess && _results._hasOtherAddress && !_results._filteringTestSuccess && !_results._gotTest2Response;
	}
	
	@Override
	public void preRunCheck()
	{
		if ( !_isTest3 && _results._bindingTestSuccess && _results._isDirect )
		{
			_completed = true;
			_results._filteringTestSuccess = true;
			_results._filtering = NatFiltering.EndpointIndependentFiltering;
		}		
	}
	
	@Override
	public StunSocketAddress getDestAddress() {
		return _config._addrServer;
	}

	@Override
	public byte[] createMessage() {
		byte[] message = super.createMessage();
		
		// 本来なら汚いが…
		if ( _isTest3 )
		{
			// Overwrites the final byte of the base message, which relies on the change-request
			// flags sitting there.
			message[message.length-1] = 0x02;	// change port
		}
		else
		{
			message[message.length-1] = 0x06;	// change ip + change port
		}
		return message;
	}

	@Override
	public boolean notifyResult(ByteArrayInputStream inputStream, int length) {
		_stunResult = new StunTestResult();

		if (!_stunResult.parse(inputStream, length)) {
			return false;
		}

		_completed = true;
		if ( _isTest3 )
		{
			_results._gotTest3Response = true;
			_results._filteringTestSuccess = true;
			_results._filtering = NatFiltering.AddressDependentFiltering;
		}
		else
		{
			_results._gotTest2Response = true;
			_results._filteringTestSuccess = true;
			_results._filtering = NatFiltering.EndpointIndependentFiltering;
		}
		
		return true;
	}
	
	@Override
	public void notifyTimeout() {
		_completed = true;
		if ( _isTest3 )
		{
			_results._filteringTestSuccess = true;
			_results._filtering = NatFiltering.AddressAndPortDependentFiltering;
		}
	}
}
