/*
 * Common base for the tests: init ties a test to the shared config and results. createMessage
 * builds the binding request each test sends, a 20-byte header followed by a change-request
 * attribute that asks for no change. Subclasses supply the destination, readiness and reply
 * handling.
 */
package jp.co.wellavio.touclientlibrary.stun;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

public abstract class StunClientTestBase implements StunClientTestInterface {
	protected boolean _initialize = false;
	protected boolean _completed = false;
	protected StunClientLogicConfig _config = null;
	protected StunClientResults _results = null;
	protected StunTestResult _stunResult = null;
	protected byte[] _stunTransactionId = null;
	
	public boolean init(
		   StunClientLogicConfig config,
		   StunClientResults results )
	{
			// Without a successful init, isReadyToRun stays false and the send loop skips the
			// test.
			if ( config == null || results == null )
			{
				return false;
			}
			_config = config;
			_results = results;
			_initialize = true;
			
			return true;
	}

	@Override
	public boolean isReadyToRun()
	{
		return _initialize;
	}
	
	@Override
	public boolean isCompleted()
	{
		return _completed;
	}
	
	@Override
	public byte[] createMessage()
	{
		byte[] message = new byte[20];
		for ( int i = 0 ; i < 20; ++i )
		{
			message[i] = 0;
		}
		message[0] = 0;
		message[1] = 1; // Message Type = BindingRequest
		message[2] = 0;
		message[3] = 0; // Length
		// Magic Cookie
		message[4] = 0x21;
		message[5] = 0x12;
		message[6] = (byte) 0xA4;
		message[7] = 0x42;
		// Pre-Filling in the Transaction ID
		message[8] = 0x21;
		message[9] = 0x12;
		message[10] = (byte) 0xA4;
		message[11] = 0x42;
		long val = System.currentTimeMillis();
		for ( int i = 0 ; i < 8; ++i )
		{
			// Bytes 12-19 hold the current time in milliseconds, least significant byte first, so
			// requests built in the same millisecond share an ID.
			message[12+i] = Long.valueOf( (val >> (i*8)) ).byteValue();
		}
		byte[] changeRequest = StunUtlility.createChangeRequest( false, false );
		// Only the low length byte is written, so the attribute must stay under 256 bytes.
		message[3] = (byte) changeRequest.length;
		
		ByteBuffer buffer = ByteBuffer.allocate( message.length + changeRequest.length );
		buffer.put( message );
		buffer.put( changeRequest );

		return buffer.array();
	}

	@Override
	public boolean notifyResult(ByteArrayInputStream inputStream, int length) {
		return false;
	}
	
	@Override
	public void preRunCheck()
	{
		// Do Nothing.
	}
}
