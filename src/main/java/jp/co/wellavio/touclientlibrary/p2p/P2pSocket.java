/*
 * Owns one UDP socket bound to a local port and exchanges TouPackets with a single peer address
 * taken from the broker's P2P info. sendPacket serializes a packet and writes a random byte at its
 * end. For packet types 3, 5 and -2 it also registers a reply listener under the packet number
 * before sending. A receive thread started by open parses each datagram and routes it: type 9 goes
 * to the event listener, and other types go to the listener for their connection number, or else
 * to the one for their packet number; types 4, 6 and -1 then clear the packet-number entry. open
 * must come before sending, and close stops the thread and socket and clears pending requests.
 */
package jp.co.wellavio.touclientlibrary.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.wellavio.touclientlibrary.broker.BrokerConnectP2pInfo;

public class P2pSocket {
	/**
	 * P2pSocketの送受信バッファ(bytes)
	 */
	protected static final int P2P_SOCKET_BUFFER_SIZE = 1024 * 300;

    protected DatagramSocket _socket = null;
    protected int _bindPortNo = 0;
    protected SocketAddress _address = null;
	protected volatile ConcurrentHashMap<Short, P2pSocketListener> _connectionMap = new ConcurrentHashMap<>();
	protected volatile ConcurrentHashMap<Integer, P2pSocketListener> _requestMap = new ConcurrentHashMap<>();

	public interface P2pSocketListener {
		void didReceived(TouPacket packet);
	}
    protected P2pRecvThread _thread = null;

	public interface P2pSocketEventListener {
		void didUnbundleRecieved(TouPacket packet);
	}

	protected P2pSocketEventListener _listener = null;

	public P2pSocket(BrokerConnectP2pInfo p2pInfo, int bindPortNo, P2pSocketEventListener listener) {
        _bindPortNo = bindPortNo;
		_listener = listener;
        _address = new InetSocketAddress(p2pInfo.getAddress(), p2pInfo.getPort());
    }

    /**
     * P2Pソケットのオープンを行う
     * パケットの受信スレッドを作成し、パケットの受信を開始する
     * @return true=正常にオープンできた場合
     */
    public boolean open() {
        try {
			// Created unbound so that setReuseAddress can take effect, which it only does before
			// bind.
			_socket = new DatagramSocket(null);

			_socket.setReuseAddress(true);

			//受信バッファサイズを設定する
			_socket.setReceiveBufferSize(P2P_SOCKET_BUFFER_SIZE);

			//送信バッファサイズを設定する
			_socket.setSendBufferSize(P2P_SOCKET_BUFFER_SIZE);

			// Wildcard address; a port number of 0 lets the system pick a free port.
			InetSocketAddress bindAddr = new InetSocketAddress(_bindPortNo);
			_socket.bind(bindAddr);

            // Started only after a successful bind, because the thread reads _socket as soon as it
            // runs.
            _thread = new P2pRecvThread();
            _thread.start();
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
        }

        return true;
    }

    /**
     * P2Pソケットのクローズを行う
     */
    public void close() {

        if (_thread != null) {
            _thread.cancel();
        }
        _thread = null;

        if (_socket != null) {
            // Closing makes a receive in progress fail with a SocketException, which ends the
            // receive thread even before it checks the cancel flag.
            _socket.close();
        }
        _socket = null;

		if (_requestMap != null) {
			_requestMap.clear();
		}

        _address = null;
    }

    /**
     * 引数のP2PパケットをP2P通信相手にUDPで送信する。
     * @param packet P2Pパケット
     * @param listener P2PSocketのリスナー
     * @return 送信に失敗した場合false
     */
    public synchronized boolean sendPacket(TouPacket packet, P2pSocketListener listener) {

        if (packet == null) {
            return false;
        }

        if (_socket == null) {
            // With no socket (before open or after close), nothing is sent but true is returned.
            return true;
        }

		ByteBuffer buffer = packet.createPacketData();

		//最後の1byteをランダムな値に置き換える
		int lastPos = buffer.position();
		// If the data fills the buffer, the position moves back one so the put overwrites the
		// final byte. For example, limit 40 and position 40 gives index 39. Otherwise the byte is
		// written at the current position.
		if(lastPos == buffer.limit()){
			buffer.position(lastPos - 1);
		}
		Random rnd = new Random();
		final byte constant = 0x0f;
		// A value from 0 to 15.
		byte last = (byte) rnd.nextInt(constant+1);
		buffer.put(last);

		//返信のあるリクエストの場合はレスポンスを受け取るインタフェースを登録する
		if( packet._packetType == 3
			|| packet._packetType == 5
			|| packet._packetType == -2 )
		{
			// Registration happens before the send, so an early reply finds it, and only for the
			// request types above. A failed send removes it again. The receive thread removes the
			// entry when the matching response type arrives.
			if(listener != null) {
				_requestMap.put(packet._packetNo, listener);
			}
		}

		//パケット送信
        byte[] data = buffer.array();
        try {
            DatagramPacket dp = new DatagramPacket(data, data.length, _address);
            _socket.send(dp);
        } catch (IOException e) {
            e.printStackTrace();
            // The two-argument remove drops the entry only while it still maps to this listener,
            // so a newer registration under the same number is kept.
            _requestMap.remove(packet._packetNo, listener);
            return false;
        } catch (IllegalArgumentException e) {
			e.printStackTrace();
			_requestMap.remove(packet._packetNo, listener);
			return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			_requestMap.remove(packet._packetNo, listener);
			return false;
		}

        return true;
    }

    /**
     * 指定したパケット番号のリクエストによる受信をキャンセルする
     */
    public void requestCancel(int packetNumber) {
        // Removes whatever listener is registered under the number, so a reply that arrives later
        // is no longer routed by packet number.
        _requestMap.remove(packetNumber);
	}

    /**
     * P2P通信相手のパケットを受信させたい時に、コネクション番号からリスナーを登録する
     * @param connectionNo コネクション番号
     * @param listener     リスナー
     */
	public void setConnectionNo(short connectionNo, P2pSocketListener listener) {
		_connectionMap.put(connectionNo, listener);
	}

    /**
     * P2P通信相手のパケット受信のインタフェースを削除したい場合、コネクション番号から削除する
     * @param connectionNo P2P通信相手に割り当てられたコネクション番号
     */
	public void removeConnectionNo(short connectionNo) {
		_connectionMap.remove(connectionNo);
	}

    /**
     * P2Pパケットの受信処理を行うスレッド
     * 受信パケットを分解し、各プロトコルにパケットを配送する
     */
    protected class P2pRecvThread extends Thread {

        /**
         * A datagram longer than this is cut to 1060 bytes on receive.
         */
        private final int PACKET_RECV_DATA_SIZE = 1060;
        private boolean _canceled = false;

        public void cancel() {
            _canceled = true;
        }

        @Override
        public void run() {
            super.run();

            byte buffData[] = new byte[PACKET_RECV_DATA_SIZE];
            DatagramPacket recvPacket = new DatagramPacket(buffData, buffData.length);
            try {
                // A 100 ms timeout makes receive return regularly so the loop can check the cancel
                // flag; on a timeout the loop just starts again.
                _socket.setSoTimeout(100);
            } catch (SocketException e) {
                e.printStackTrace();
                return;
            }

            while (!_canceled) {
				if (_socket == null) {
					break;
				}

				try {
					_socket.receive(recvPacket);
				} catch (SocketTimeoutException e) {
					continue;
				} catch (SocketException e) {
					//ソケットがクローズされた場合など
					e.printStackTrace();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}

                //最低限の大きさ以上あるか
                if (recvPacket.getLength() < 34) {
                    // Datagrams under 34 bytes are dropped without parsing.
                    continue;
                }

                TouPacket packet = new TouPacket();
                if (!packet.setPacketData(recvPacket.getData(), recvPacket.getLength())) {
                    continue;
                }

                //UNBUDLEの場合はグローバルイベントで飛ばす
				if( packet._packetType == 9) {
					if(_listener != null) {
						_listener.didUnbundleRecieved(packet);
					}
				}else {
					P2pSocketListener listener;

					//コネクション番号に紐づくリスナーに通知する
					//コネクション番号に紐づくリスナーがない場合はパケット番号からリスナーを取得する
					listener = _connectionMap.get(packet._connectionNo);
					// A listener registered for the connection number takes priority; the
					// packet-number lookup runs only when there is none.
					if (listener != null) {
						listener.didReceived(packet);
					} else {
						//パケット番号に対応しているリクエストを検索
						listener = _requestMap.get(packet._packetNo);
						if (listener != null) {
							listener.didReceived(packet);
						}
					}

					//レスポンスの場合はリストから除外する。
					if( packet._packetType == 4
							|| packet._packetType == 6
							|| packet._packetType == -1 ) {
						// Done whichever listener got the packet, even when none did, so a
						// response ends its request's wait after delivery.
						_requestMap.remove(packet._packetNo);
					}
				}
            }
        }


    }
}
