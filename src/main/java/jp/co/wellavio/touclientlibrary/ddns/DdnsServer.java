/*
 * Listens on an OS-chosen loopback port and relays each accepted local connection, in both
 * directions, to the address and port given by setRelayInfo. The expected order is createServer,
 * setRelayInfo, startServer, getPortNo to learn the listening port, and finally stopServer.
 * AcceptThread waits for connections on the shared server channel, records each client in
 * _clientSocketList and starts one RelayThread for it. Each RelayThread opens its own outbound
 * connection, pumps bytes between the two channels and removes its client from the list when it
 * ends. stopServer sets the accept thread's stop flag, closes the recorded clients and the
 * listener, then joins the accept thread.
 */
package jp.co.wellavio.touclientlibrary.ddns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import jp.co.wellavio.touclientlibrary.CLibInitParam;

/**
 * クライアント側ＤＤＮＳ用サーバクラス
 */
public class DdnsServer {

	protected CLibInitParam _initParam = null;
	protected String _pinCode = null;
	protected int _routing = 2;

	protected ServerSocketChannel _serverSocketChannel = null;
	protected AcceptThread _acceptThread = null;

	/**
	 * Each RelayThread allocates one buffer of this many bytes, so it is also the largest chunk
	 * read at once.
	 */
	protected int _bufferSize = 0;

	/**
	 * 接続中のアプリケーションのソケットリスト
	 */
	protected ArrayList<SocketChannel> _clientSocketList =new ArrayList<SocketChannel>();

	// 中継情報
	protected int _relayPort = 0;				// 中継用ポート番号
	/**
	 * RelayThread reads these when it starts, so a later setRelayInfo call affects only
	 * connections accepted afterwards.
	 */
	protected String _relayAddress = null;		// 中継用IPアドレス

	private DdnsServer(int bufferSize, CLibInitParam initParam, String pinCode, int routing){
		_bufferSize = bufferSize;
		_initParam = initParam;
		_pinCode = pinCode;
		_routing = routing;
	}

	/**
	 *
	 * @param size : バッファサイズ	(0の指定時は標準サイズが使用される)
	 * @param initParam
	 * @param pinCode
	 * @param routing : ルーティング
	 * @return
	 */
	public static DdnsServer createServer(int size, CLibInitParam initParam, String pinCode, int routing){
		// Returns null rather than throwing when initParam is missing or the PIN code is null or
		// empty.
		if((initParam == null) || (pinCode == null) || (pinCode.length() == 0)){
			return null;
		}

		// Only zero is replaced, by 50*1024 = 51200 bytes; any other value is kept as given.
		if(size == 0){
			size = 50*1024;
		}

		return new DdnsServer(size, initParam, pinCode, routing);
	}

	public boolean isStartServer(){
		if(_serverSocketChannel == null){
			return false;
		}

		return true;
	}

	public int getPortNo(){
		if(_serverSocketChannel == null){
			return -1;
		}

		// The port the OS picked when startServer bound to port 0.
		return _serverSocketChannel.socket().getLocalPort();
	}

	/**
	 * 中継情報設定
	 * @param adrs : ipアドレス
	 * @param port : ポート番号
	 * @return
	 */
	public boolean setRelayInfo(String adrs, int port) {
		boolean ret = false;

		do{
			// A null or empty address is rejected and leaves the earlier relay settings unchanged;
			// the port is not range-checked.
			if( (adrs == null) || (adrs.length() == 0) ) break;

			_relayAddress = new String(adrs);
			_relayPort = port;

			ret = true;
		}while(false);

		return ret;
	}

	/**
	 * DDNS用サーバ機能（クライアント側）開始
	 * @return
	 */
	public boolean startServer() {
		boolean ret = false;

		// 必要な情報を確認
		do{
			// setRelayInfo must have succeeded first, otherwise the server is not started.
			if( (_relayAddress == null) || (_relayAddress.length() == 0) ) break;
			ret = true;
		}while(false);

		if(ret == false){
			return false;
		}

		ret = true;
		try {
		    _serverSocketChannel = ServerSocketChannel.open();
		    _serverSocketChannel.configureBlocking(false);
		    _serverSocketChannel.socket().setReuseAddress(true);
		    // Port 0 lets the OS choose a free port, and the loopback address limits clients to
		    // this host.
		    _serverSocketChannel.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));

			// The thread is started only after the bind, because its run method registers
			// _serverSocketChannel with a selector.
			_acceptThread = new AcceptThread();
			_acceptThread.start();

		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
			// Resetting to null makes isStartServer report false after a failed start.
			_serverSocketChannel = null;
		}

		return ret;
	}

	/**
	 * DDNS用サーバ機能停止
	 */
	public void stopServer() {
		if(_acceptThread != null){
			_acceptThread.setStop();
		}

		Iterator<SocketChannel> clientIt;
		synchronized(_clientSocketList){
			// The list is copied under the lock so that the closes below run without holding it
			// while relay threads remove themselves in their finally blocks.
			clientIt = new ArrayList<SocketChannel>(_clientSocketList).iterator();
		}
		while( clientIt.hasNext() ){
			SocketChannel clientSocketChannel = clientIt.next();
			try {
				clientSocketChannel.close();
			}catch(IOException | NullPointerException e){
				e.printStackTrace();
			}
		}

		if(_serverSocketChannel != null){
			try {
				_serverSocketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Nulled so that isStartServer returns false and getPortNo returns -1 afterwards.
			_serverSocketChannel = null;
		}

		if(_acceptThread != null){
			try {
				// The accept loop checks the stop flag at the top of each pass, which comes at
				// least every 500 ms because of the select timeout.
				_acceptThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_acceptThread = null;
		}
	}


	/**************************************************
	 * AcceptThread
	 **************************************************
	 */
	private class AcceptThread extends Thread{
		protected boolean _isStop = false;

		public void setStop(){
			_isStop = true;
		}

		@Override
		public void run() {
			super.run();

			SocketChannel appSocketChannel = null;

			Selector selector = null;
			try {
				selector = Selector.open();
				_serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

				while(true){
					if(_isStop == true){
						break;
					}

					// The 500 ms timeout keeps the stop flag polled even when no client connects.
					int result = selector.select(500);
					if(result < 0){
						break;
			        }

					Set<SelectionKey> selKeySet = selector.selectedKeys();
					Iterator<SelectionKey> itKey = selKeySet.iterator();
					while(itKey.hasNext()) {
					    SelectionKey key = itKey.next();

					    if(key.isAcceptable()){
							appSocketChannel = null;
							try{
								appSocketChannel = _serverSocketChannel.accept();
							}catch(Exception e){
								e.printStackTrace();
							}

							// accept on a non-blocking channel returns null when no connection is
							// pending, so that case is skipped.
							if(appSocketChannel == null){
								continue;
							}

							// Non-blocking mode is required because RelayThread registers this
							// channel with its own selector.
							appSocketChannel.configureBlocking(false);
							synchronized(_clientSocketList){
								_clientSocketList.add(appSocketChannel);
							}

							Thread th = new RelayThread(appSocketChannel);
							th.start();
					    }
					}
				}
			}catch (IOException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(selector != null){
					try {
						selector.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	/**************************************************
	 * RelayThread
	 **************************************************
	 */
	protected class RelayThread extends Thread{
		protected SocketChannel _appSocketChannel = null;

		public RelayThread(SocketChannel appSocketChannel){
			_appSocketChannel = appSocketChannel;
		}

		@Override
		public void run() {
			super.run();

			// One buffer per connection serves both directions; each chunk read is written out
			// before the next read.
			ByteBuffer buff = ByteBuffer.allocate(_bufferSize);

			SocketChannel socketChannel = null;

			Selector selector = null;
			try{
				socketChannel = null;
				selector = null;

				// コネクト時間タイムアウトなし
				InetSocketAddress socketAddress = new InetSocketAddress(_relayAddress, _relayPort);

				selector = Selector.open();
				_appSocketChannel.register(selector, SelectionKey.OP_READ);

				// This open connects in blocking mode, so the thread waits here until the relay
				// connection succeeds or fails; only then is it made non-blocking and registered.
				socketChannel = SocketChannel.open(socketAddress);

				socketChannel.configureBlocking(false);
				socketChannel.register(selector, SelectionKey.OP_READ);

				// リレー
				boolean exit = false;
				while(!exit){
					if(selector.select(500) < 0){
		                break;
			        }

				    Set<SelectionKey> selKeySet = selector.selectedKeys();
				    Iterator<SelectionKey> itKey = selKeySet.iterator();
				    while(itKey.hasNext()){
				    	SelectionKey selKey = itKey.next();
				        if(!selKey.isReadable()){	// isReadable(isValid＋isReadable):読込可であるか判定
				            continue;
				        }

				        itKey.remove();

				        SocketChannel channel = (SocketChannel)selKey.channel();
				        buff.clear();

				        int readSize = channel.read(buff);
				        // A read of zero bytes has nothing to forward, so the key is skipped.
				        if(readSize == 0){
				            continue;
				        }else if(readSize < 0){
				        	// End of stream from either side ends the relay for both, and the
				        	// finally block closes both channels.
				        	exit = true;
				            break;
				        }

				        // 読み込んで、書き込み処理（ループ対応）
				        int loopCount = 0;
			        	// Data from the local client goes to the relay connection, and data from
			        	// the relay goes back to the client.
			        	SocketChannel outerChannel = (channel.equals(_appSocketChannel)) ? socketChannel : _appSocketChannel;
				        // The wrapped buffer's position advances with each write, so after a
				        // partial write the next write resumes at the unsent bytes.
				        ByteBuffer writeBuffer = ByteBuffer.wrap(buff.array(), 0, readSize);
				        while(true){
				        	int writeSize = outerChannel.write(writeBuffer);
				        	if(writeSize == readSize){
								try {
									Thread.sleep(5);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
				        		break;
				        	}else if(writeSize > 0){
				        		// readSize now holds the bytes still unsent; for example, reading
				        		// 1000 and writing 600 leaves 400, which the next write sends
				        		// starting at offset 600.
				        		readSize = readSize-writeSize;
								try {
									Thread.sleep(5);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
					        	if(readSize == 0) break;
				        	}else{
				        		// Zero-byte writes are retried with back-off: tries 1 to 2 wait 50
				        		// ms, 3 to 9 wait 200 ms, 10 to 19 wait 500 ms, about 6.5 s in
				        		// all, and the 21st zero write ends the relay. The count is per
				        		// read chunk and is not reset by partial progress.
				        		if(loopCount == 20){
						        	exit = true;
					        		break;
				        		}else{
				        			loopCount++;
					        		try {
										if(loopCount < 3){
											Thread.sleep(50);
										}else if(loopCount < 10){
											Thread.sleep(200);
										}else if(loopCount < 20){
											Thread.sleep(500);
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
				        		}
				        	}
				        }
				    }
				}
			} catch (UnknownHostException e){
				e.printStackTrace();
			}catch (ClosedByInterruptException e){
				e.printStackTrace();
			} catch (ClosedChannelException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(selector != null){
					try {
						selector.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(socketChannel != null){
					try {
						socketChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(_appSocketChannel != null){
					try {
						_appSocketChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Removing the client here keeps stopServer from closing a connection that has
				// already ended.
				synchronized(_clientSocketList){
					_clientSocketList.remove(_appSocketChannel);
				}
			}
		}
	};

}
