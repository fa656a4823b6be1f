/*
 * Sends keep-alive requests to the peer through a P2pSocket from a daemon Timer, and calls the
 * listener's keepAliveError when too many ticks pass without a reply. Each tick drops the reply
 * wait of the previous request, increments a shared miss counter, and sends a new request with the
 * task itself as the reply listener; its didReceived resets the counter. start creates that
 * counter, so it must run before any tick. stop cancels the timer and clears the socket, so a tick
 * that is still running skips its send.
 */
package jp.co.wellavio.touclientlibrary.p2p;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 引数で渡されたP2Pソケットに対してKeepAliveパケットを一定間隔で送信する。
 *
 */
public class P2pKeepAlive {

	protected volatile P2pSocket _socket = null;
	protected byte[] _symmetricKey = null;
	protected volatile AtomicInteger _errorCount = null;
	protected int _retryNumber = 0;
	protected KeepAliveListener _listener = null;
	protected Timer _timer = null;
	protected int _packetNo = 0;
	protected byte _encryptionType = 0;
	protected P2pBundleDataManager _bundleDataManager = null;

	public interface KeepAliveListener {
		void keepAliveError();
	}

	/**
	 * コンストラクタ
	 * @param socket
	 * @param encryType
	 * @param symmetricKey
     */
	public P2pKeepAlive(P2pSocket socket, byte encryType, byte[] symmetricKey, P2pBundleDataManager bundleDataManager, KeepAliveListener listener) {
		_socket = socket;
		_encryptionType = encryType;
		_symmetricKey = symmetricKey;
		_bundleDataManager = bundleDataManager;
		_listener = listener;
	}

	/**
	 * KeepAliveの送信を開始する
	 * @param retryNumber リクエストのリトライ回数
	 * @param interval パケット送信のインターバル(mSec)
     */
	public void start(int retryNumber, int interval) {
		// Created here rather than in the constructor, so each start begins from zero misses.
		_errorCount = new AtomicInteger(0);

		_retryNumber = retryNumber;

		//KeepAliveリクエスト送信待ちになっているリクエストに対して受信待ちをキャンセルする
		P2pSocket socket = _socket;
		if (_packetNo != 0 && socket != null) {
			socket.requestCancel(_packetNo);
		}

		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}

		//タイマー生成&スタート
		_timer = new Timer(true);
		// Delay 0 sends the first request at once, and later ticks follow every interval
		// milliseconds.
		_timer.schedule(new KeepAliveTimerTask(),
				0,
				interval
		);
	}

	/**
	 * KeepAliveの送信を停止する
	 */
	public void stop() {
		//KeepAliveリクエスト送信待ちになっているリクエストに対して受信待ちをキャンセルする
		P2pSocket socket = _socket;
		if (_packetNo != 0 && socket != null) {
			socket.requestCancel(_packetNo);
		}

		//タイマー停止
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}

		synchronized (this) {
			// Cleared under the same lock that guards the send in run, so a tick either finishes
			// its send first or sees null and skips it.
			_socket = null;
		}
	}

	/**
	 * タイマー処理
	 * タイマータスクでKeepAliveパケットを送信する
	 */
	protected class KeepAliveTimerTask extends TimerTask implements P2pSocket.P2pSocketListener {

		/**
		 * Timerタスク
		 */
		public void run() {

			//リクエストを送信して返信待ちになっているリクエストに対して受信待ちをキャンセルする
			synchronized (P2pKeepAlive.this) {
				if (_packetNo != 0 && _socket != null) {
					_socket.requestCancel(_packetNo);
				}
			}

			//Socketが破棄されていたら終了
			if (_socket == null) {
				return;
			}

			//連続タイムアウトカウント
			int count = _errorCount.addAndGet(1);

			//リトライ回数をオーバーしている場合はリスナーにエラー通知して処理終了
			if (count == (_retryNumber + 1)) {

				//KeepAliveの送信を停止する
				stop();

				// Reached when the count equals retryNumber + 1. With retryNumber 2 and no
				// replies, ticks 1 and 2 send requests (count 1, then 2), and tick 3 reaches count
				// 3, stops and lands here. A reply between ticks resets the count to 0.
				if (_listener != null) {
					_listener.keepAliveError();
				}

			} else {
				//リクエスト送信
				_packetNo = _bundleDataManager.getPacketNo();
				// A new packet number on every tick, kept so the next tick, start or stop can
				// cancel its reply wait.
				TouPacket packet = TouPacket.createKeepAliveRequestPacket(_packetNo, _encryptionType, _symmetricKey);
				synchronized (P2pKeepAlive.this) {
					if (_socket != null) {
						_socket.sendPacket(packet, KeepAliveTimerTask.this);
					}
				}
			}
		}

		/**
		 * P2PSocketのコールバック
		 * @param packet 受信したパケットクラス
         */
		@Override
		public void didReceived(TouPacket packet) {
			//KeepAliveリクエストのレスポンスを受信したのでリトライカウンタをリセット
			_errorCount.set(0);
		}
	}
}
