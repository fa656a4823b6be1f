/*
 * Runs a TCP server on a loopback port chosen by the system and turns each accepted client into a
 * P2pConnection that shares the bundle's encryption settings, P2pSocket and peer info. startServer
 * opens a non-blocking server channel and starts an accept thread that polls a Selector. For each
 * client, that thread takes a connection number from the bundle data manager, records the channel
 * in a map under that number and calls connect. Connection callbacks close the channel and return
 * its number. stopServer does the same for every remaining client, closes the server channel and
 * waits for the accept thread to end.
 */
package jp.co.wellavio.touclientlibrary.p2p;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.wellavio.touclientlibrary.CLibCallbackParam;
import jp.co.wellavio.touclientlibrary.CLibInitParam;
import jp.co.wellavio.touclientlibrary.LogUtil;
import jp.co.wellavio.touclientlibrary.broker.BrokerConnectP2pInfo;

/**
 * クライアントからC Lib内部のTCPサーバーに接続するコネクションの受付処理を行う。
 * 暗号・P2P通信相手接続・各コネクションのコンストラクタ作成・TCPコネクションの受付処理を行う。
 */
public class P2pTcpServer {

	protected CLibInitParam _initParam = null;
	protected ServerSocketChannel _serverSocketChannel = null;
	protected P2pAcceptThread _acceptThread = null;
	protected volatile ConcurrentHashMap<Short, SocketChannel> _clientSocketMap = new ConcurrentHashMap<>();
	protected short _bundleNo = 0;
	protected byte _encryptionType = 0;
	protected byte[] _symmetricKey = null;
	protected short _portNo;
	protected short _paramType;
	protected byte[] _ipAddress;
	protected BrokerConnectP2pInfo _p2pInfo = null;
	protected P2pSocket _p2pSocket = null;
	protected P2pBundleDataManager _bundleDataManager = null;

	/**
	 * コンストラクタ。
	 * @param bundleNo バンドル番号
	 * @param encryType 暗号化方式（パケットデータに対して)
	 * @param symmetricKey 暗号キー
	 * @param portNo ポート番号
	 * @param paramType パラメータタイプ
	 * @param ipAddress IPアドレス
	 * @param p2pSocket P2PソケットクラスのUDPソケット
	 * @param p2pInfo P2P通信相手の情報
	 * @param initParam 初期化パラメータクラス(C Libのコールバックのため)
     * @param bundleDataManager 1Bundle単位で作成されるデータ管理クラス
     */
	public P2pTcpServer(short bundleNo, byte encryType, byte[] symmetricKey,
						short portNo, short paramType, byte[] ipAddress,
						P2pSocket p2pSocket, BrokerConnectP2pInfo p2pInfo, CLibInitParam initParam,
						P2pBundleDataManager bundleDataManager)
    {
		_bundleNo = bundleNo;
		_encryptionType = encryType;
		_symmetricKey = symmetricKey;
		_portNo = portNo;
		_paramType = paramType;
		_ipAddress = ipAddress;
		_p2pSocket = p2pSocket;
		_p2pInfo = p2pInfo;
		_initParam = initParam;
		_bundleDataManager = bundleDataManager;
	}

	/**
	 * 使用するポートの番号を取得する。
	 * @return ポート番号
     */
	public int getPortNo() {
		// Returns -1 before startServer succeeds or after stopServer.
		if (_serverSocketChannel == null) {
			return -1;
		}

		return _serverSocketChannel.socket().getLocalPort();
	}

	/**
	 * TCPサーバーを開始する。
	 * @return true=正常に開始できた場合
     */
	public boolean startServer() {

		System.out.println("startServer in");
		boolean ret = true;

		try {
			_serverSocketChannel = ServerSocketChannel.open();
			// Non-blocking mode is required to register the channel with the accept thread's
			// Selector.
			_serverSocketChannel.configureBlocking(false);
			_serverSocketChannel.socket().setReuseAddress(true);
			// Loopback only, on port 0, so the system picks a free port, which getPortNo then
			// reports.
			_serverSocketChannel.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));

			_acceptThread = new P2pAcceptThread();
			_acceptThread.start();
		} catch (IOException e) {
			e.printStackTrace();
			// A channel that opened but failed to bind is closed, and the field is left null so
			// getPortNo returns -1.
			if (_serverSocketChannel != null) {
				try {
					_serverSocketChannel.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
			}
			_serverSocketChannel = null;

			ret = false;
		}

		return ret;
	}

	/**
	 * サーバーを停止する。確立されているコネクション・スレッドもすべて停止する。
	 */
	public void stopServer() {

		System.out.println("stopServer in");

		if (_acceptThread != null) {
			// Only sets a flag. The thread notices it when its select returns, at most about 500
			// ms later, and the join below waits for that.
			_acceptThread.setStop();
		}

		//クライアントコネクションを解放する
		Set<Short> keys = _clientSocketMap.keySet();
		for (Short connectionNo : keys) {
			// Taking the channel out with remove means a later didDisconnect for it finds nothing
			// to close. The number is still released below for every key seen.
			SocketChannel channel = _clientSocketMap.remove(connectionNo);
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			_bundleDataManager.releaseConnectionNo(connectionNo);
		}

		if (_serverSocketChannel != null) {
			try {
				_serverSocketChannel.close();
				System.out.println("socket close");
			} catch (IOException e) {
				e.printStackTrace();
			}
			_serverSocketChannel = null;
		}

		if (_acceptThread != null) {
			try {
				// Waits for the accept loop to exit, so no client is accepted after this returns.
				_acceptThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_acceptThread = null;
		}
	}

	/**
	 * クライアントからのコネクションを受け付けるための処理を行う
	 */
	private class P2pAcceptThread extends Thread implements P2pConnection.P2pConnectionListener {

		protected volatile boolean _isStop = false;
		public void setStop() {
			_isStop = true;
		}


		@Override
		public void run() {
			super.run();

			Selector selector = null;

			try {
				//Selectorを取得
				selector = Selector.open();

				//ServerSocketChannelをSelectorに登録（Accept）
				_serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

				//selectによる監視
				while (!_isStop) {

					long timeout = 500;
					// The 500 ms timeout limits how long the loop takes to notice setStop.
					int selectCount = selector.select(timeout);

					if( selectCount >= 0 ) {

						for (SelectionKey key : selector.selectedKeys()) {

							if (key.isAcceptable()) {

								//クライアントからのコネクションを取得
								SocketChannel clientSocketChannel = _serverSocketChannel.accept();

								if (clientSocketChannel != null) {

									// -1 means no connection number is free; the client is closed
									// and the loop moves on to the next key.
									short connectionNo = _bundleDataManager.getConnectionNo();
									if (connectionNo == -1) {
										clientSocketChannel.close();
										continue;
									}
									// Made non-blocking before it is stored and handed to
									// P2pConnection.
									clientSocketChannel.configureBlocking(false);

									//クライアントと接続した場合
									_clientSocketMap.put(connectionNo, clientSocketChannel);

									//コネクション生成
									P2pConnection p2pConnection = new P2pConnection(
											clientSocketChannel,
											_bundleNo, _encryptionType, _symmetricKey,
											connectionNo,
											_p2pSocket,
											_portNo, _paramType, _ipAddress, _p2pInfo,
											_bundleDataManager, this);
									// The channel is already in the map, so a didOpenError or
									// didDisconnect raised during or after connect can find and
									// close it.
									p2pConnection.connect();
								}
							}
						}
					}
				}

			}catch (IOException e) {
				// Any exception ends the accept loop, and the finally block still closes the
				// selector.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (selector != null) {
					try {
						selector.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void didOpenError(short connectionNo) {

			System.out.println("didOpenError in");

			//P2Pエラー
			if (_initParam.getCallback() != null) {
				// Reported only if a callback is set; the connection is torn down through
				// didDisconnect either way.
				CLibCallbackParam callbackParam = new CLibCallbackParam();
				callbackParam.setCode(3);
				callbackParam.setRouting(3);
				callbackParam.setPinCode("");
				_initParam.getCallback().callbackCLibError(callbackParam);
			}
			didDisconnect(connectionNo);
		}

		@Override
		public void didDisconnect(short connectionNo) {

			LogUtil.System( "didDisconnect in" );

			// remove returns null if stopServer or an earlier call already closed this connection
			// and released its number; nothing more is done then.
			SocketChannel channel = _clientSocketMap.remove(connectionNo);
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The number goes back to the bundle data manager only when this call removed the
				// channel, so each such removal releases it once.
				_bundleDataManager.releaseConnectionNo(connectionNo);
			}
		}
	}
}
