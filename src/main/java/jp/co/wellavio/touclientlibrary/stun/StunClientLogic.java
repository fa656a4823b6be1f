/*
 * Runs the NAT discovery sequence on a background thread and reports the outcome to a listener.
 * initialize must succeed before binding, which starts a BindingThread. The thread builds five
 * tests that share one config and one StunClientResults, sends each ready test a single request
 * from one UDP socket, and feeds replies or timeouts back to that test. Earlier tests write the
 * flags that later tests check in isReadyToRun, so the list order carries the logic. At the end
 * the results are condensed into a StunInfo and passed to didStunTestFinish on that thread.
 */
package jp.co.wellavio.touclientlibrary.stun;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class StunClientLogic {
	protected StunClientLogicListener _listener = null;
	protected StunClientLogicConfig _config = null;
	/**
	 * Created once per instance and never reset, so a second binding call starts from the flags
	 * left by the first run.
	 */
	protected StunClientResults _results = new StunClientResults();
	protected boolean _initialized = false;
	protected StunInfo _stunInfo = null;

	public interface StunClientLogicListener {
		public void didStunTestFinish(StunInfo info);
	}

	public boolean initialize(
			StunClientLogicConfig config,
			StunClientLogicListener listener) {
		// A null listener is accepted, and the thread then finishes without reporting.
		if (config == null)
			return false;

		_config = config;
		_listener = listener;
		_initialized = true;

		return true;
	}

	public boolean binding() {
		if (!_initialized)
			return false;

		new BindingThread().start();

		return true;
	}

	protected class BindingThread extends Thread {
		protected BasicBindingTest _testBinding = null;
		protected BehaviorTest _testBehavior2 = null;
		protected BehaviorTest _testBehavior3 = null;
		protected FilteringTest _testFiltering2 = null;
		protected FilteringTest _testFiltering3 = null;
		protected ArrayList<StunClientTestBase> _testlist = new ArrayList<StunClientTestBase>();

		/**
		 * Order matters: binding comes first, then the two behavior stages, then the two filtering
		 * stages, and each second stage reads what its first stage wrote.
		 */
		private void initialize() {
			_testlist.clear();

			_testBinding = new BasicBindingTest();
			_testBinding.init(StunClientLogic.this._config,
					StunClientLogic.this._results);
			_testlist.add(_testBinding);

			_testBehavior2 = new BehaviorTest();
			_testBehavior2.init(StunClientLogic.this._config,
					StunClientLogic.this._results);
			_testlist.add(_testBehavior2);

			_testBehavior3 = new BehaviorTest();
			_testBehavior3.init(StunClientLogic.this._config,
					StunClientLogic.this._results);
			_testBehavior3.setTest3(true);
			_testlist.add(_testBehavior3);

			_testFiltering2 = new FilteringTest();
			_testFiltering2.init(StunClientLogic.this._config,
					StunClientLogic.this._results);
			_testlist.add(_testFiltering2);

			_testFiltering3 = new FilteringTest();
			_testFiltering3.init(StunClientLogic.this._config,
					StunClientLogic.this._results);
			_testFiltering3.setTest3(true);
			_testlist.add(_testFiltering3);
		}

		@Override
		public void run() {
			super.run();
			initialize();

			byte[] buff = new byte[StunTypes.MAX_STUN_MESSAGE_SIZE];
			int localPort = 0;
			DatagramSocket socket = null;
			try {
				// One socket on an ephemeral port carries every request, so the server sees each
				// test from the same local endpoint, and that port is what StunInfo reports.
				socket = new DatagramSocket();
				localPort = socket.getLocalPort();
				
				for (StunClientTestBase test : _testlist) {
					// preRunCheck can settle a test without sending, e.g. when the binding test
					// found no NAT.
					test.preRunCheck();
					if (test.isCompleted()) {
						continue;
					}

					if (!test.isReadyToRun()) {
						continue;
					}

					byte[] message = test.createMessage();
					{
						StunSocketAddress socketAddress = test.getDestAddress();
						if (socketAddress == null ||
							socketAddress.getAddress() == null)
						{
							// A missing destination ends the whole loop, not just this test.
							break;
						}
						try {
							DatagramPacket packet = new DatagramPacket(message, message.length, socketAddress.getAddress(), socketAddress.getPort());
							{
								StringBuilder sbuf = new StringBuilder();
								sbuf.append("address:"	+ socketAddress.getAddress().toString())
									.append(" port:" + socketAddress.getPort());
							}

							socket.send(packet);

							// Each test gets one try: with no reply within 1000 ms, notifyTimeout
							// records the timeout case and the loop moves on.
							socket.setSoTimeout(1000);
							DatagramPacket recvPacket = new DatagramPacket(buff, buff.length);
							int recvLength = recvPacket.getLength();
							if (recvLength != 0) {
								socket.receive(recvPacket);

								{
								StringBuilder messageString = new StringBuilder();
								for (int i = 0; i < recvPacket.getLength(); ++i) {
									messageString.append(String.format("%02x", (int) buff[i] & 0xff));
								}
								}

								// 20バイトはSTUNヘッダー長
								if ( recvPacket.getLength() > 20 ) {
									// A reply of only the header carries no attributes and is
									// dropped, leaving the test incomplete with no timeout
									// recorded.
									test.notifyResult(
										new ByteArrayInputStream(buff, 0, recvPacket.getLength()),
										recvPacket.getLength()
									);
								}
							}
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
							test.notifyTimeout();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			catch (SocketException e1)
			{
				e1.printStackTrace();
			}
			finally
			{
				if ( socket != null )
					socket.close();
			}
		
			// _addrLocal is set only by a successful binding test. Without one, _stunInfo keeps
			// its previous value, which is null on a first run.
			if ( _results._addrLocal != null )
			{
				_stunInfo = new StunInfo();
				_stunInfo.setLocalAddress(_results._addrLocal.getAddress().getHostAddress());
				_stunInfo.setLocalPort(localPort);
				if ( _results._addrMapped != null )
				{
					_stunInfo.setMappedAddress(_results._addrMapped.getAddress().getHostAddress());
					_stunInfo.setMappedPort(_results._addrMapped.getPort());
				}
				_stunInfo.setNatBehavior(StunUtlility.natBehaviorToString( _results._behavior ));
				_stunInfo.setNatFiltering(StunUtlility.natFilteringToString( _results._filtering ));
			}

			if (_listener != null) {
				_listener.didStunTestFinish(_stunInfo);
			}
		}
	};
}
