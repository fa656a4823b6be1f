/*
 * Contract the send loop drives for each test: readiness checks, the request bytes and
 * destination, and callbacks for a reply or a timeout.
 */
package jp.co.wellavio.touclientlibrary.stun;

import java.io.ByteArrayInputStream;

public interface StunClientTestInterface {
	public boolean isReadyToRun();
	public boolean isCompleted();
	public byte[] createMessage();
	public void preRunCheck();
	public boolean notifyResult( ByteArrayInputStream inputStream, int dataSize );
	public void notifyTimeout();
	public StunSocketAddress getDestAddress();
}
