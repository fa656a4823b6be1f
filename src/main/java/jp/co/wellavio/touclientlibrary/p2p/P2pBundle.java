/*
 * Runs one peer-to-peer session: `createBundle` checks the arguments, and `start` performs UDP
 * hole punching, opens the UDP socket, starts keep-alive and launches one TCP server per entry
 * reported by the punch. `start` then reports the servers' ports through the standby callback. The
 * socket, keep-alive, TCP server list and bundle data manager are shared state. The three teardown
 * paths release them: `stop` for local shutdown, `didUnbundleRecieved` for a peer request and
 * `keepAliveError` for lost keep-alive responses. Every failure and teardown path returns
 * `_clientBundleNo` to `P2pCommonDataManager`.
 */
package jp.co.wellavio.touclientlibrary.p2p;

import java.util.ArrayList;

import jp.co.wellavio.touclientlibrary.CLibCallbackParam;
import jp.co.wellavio.touclientlibrary.CLibConstats;
import jp.co.wellavio.touclientlibrary.CLibInitParam;
import jp.co.wellavio.touclientlibrary.broker.BrokerConnectP2pInfo;

public class P2pBundle implements P2pSocket.P2pSocketEventListener, P2pKeepAlive.KeepAliveListener {

    /**
     * Returns null instead of throwing when `initParam`, `pinCode` or `p2pInfo` is null or
     * `pinCode` is empty; `listener` may be null, and the do/while(false) lets each check break to
     * the single return.
     */
    public static P2pBundle createBundle(
            final CLibInitParam initParam,
            final short clientBundleNo,
            final String pinCode, final BrokerConnectP2pInfo p2pInfo,
            final int bindPortNo,
            final P2pBundleEventListener listener) {
        P2pBundle result = null;
        do {
            if (initParam == null) break;
            if (pinCode == null) break;
            if (pinCode.isEmpty()) break;
            if (p2pInfo == null) break;

            result = new P2pBundle(initParam, clientBundleNo, pinCode, p2pInfo, bindPortNo, listener);
        } while (false);
        return result;
    }

    protected CLibInitParam _initParam = null;
    /**
     * Stays -1 until `start` copies the bundle number obtained by hole punching.
     */
    protected short _bundleNo = -1;
    /**
     * Released back to `P2pCommonDataManager` on each failure and teardown path.
     */
    protected short _clientBundleNo = -1;
    protected String _pinCode = null;
    protected BrokerConnectP2pInfo _p2pInfo = null;
    protected int _bindPortNo = 0;
    protected P2pBundleEventListener _listener = null;

    protected P2pSocket _socket = null;
    protected P2pKeepAlive _keepAlive = null;
    /**
     * Set from the hole-punch result and passed unchanged to keep-alive, every TCP server and the
     * unbundle response.
     */
    protected byte[] _symmetricKey = null;
    protected byte _encryptionType = 0;
    protected ArrayList<P2pTcpServer> _tcpServerList = new ArrayList<>();
    /**
     * One instance is shared by keep-alive and all TCP servers of this bundle, so packet numbering
     * is per bundle.
     */
    protected P2pBundleDataManager _bundleDataManager = new P2pBundleDataManager();

    public P2pBundle(
            final CLibInitParam initParam,
            final short clientBundleNo,
            final String pinCode,
            final BrokerConnectP2pInfo p2pInfo,
            final int bindPortNo,
            final P2pBundleEventListener listener) {
        _initParam = initParam;
        _clientBundleNo = clientBundleNo;
        _bundleNo = -1;
        _pinCode = pinCode;
        _p2pInfo = p2pInfo;
        _bindPortNo = bindPortNo;
        _listener = listener;
    }

    /**
     * Returns true only after every step succeeds; on a punching or socket-open failure it
     * releases the client bundle number, reports `CLIB_ERR_P2P` and returns false.
     */
    public boolean start() {
        boolean result = false;
        do {

            UdpHolePuncher udpHolePuncher = new UdpHolePuncher(_bindPortNo, _p2pInfo, _clientBundleNo);
            // BOセッションを構築するためUDP Hole Punchingを実施
            result = udpHolePuncher.punching(10, 1000);
            if (result == false) {
                // UDPホールパンチングに失敗した場合は失敗
                P2pCommonDataManager.getInstance().releaseBundleNo(_clientBundleNo);
                // The callback is optional, so a failure without one is visible only through the
                // false return.
                if (_initParam.getCallback() != null) {
                    CLibCallbackParam callbackParam = new CLibCallbackParam();
                    callbackParam.setCode(CLibConstats.CLIB_ERR_P2P);
                    callbackParam.setPinCode(_pinCode);
                    callbackParam.setRouting(3);
                    // Object 2 marks a hole-punching failure, while the socket-open branch uses 3,
                    // letting the receiver tell the failing step apart.
                    callbackParam.setObject(2);
                    _initParam.getCallback().callbackCLibError(callbackParam);
                }
                break;
            }

            // UDP Hole Puncher が取得してきた先方の最大接続数を設定
            _bundleDataManager.chgMaxConnection(udpHolePuncher.getPeerMaxConnection());

            // UDP Hole Punchingによりバンドル番号と暗号化に必要な情報を取得
            _bundleNo = udpHolePuncher.getBundleNo();
            _symmetricKey = udpHolePuncher.getSymmetricKey();
            _encryptionType = udpHolePuncher.getEncryptionType();
            short tcpConnectionType = udpHolePuncher.getParamType();
            short tcpServerCount = udpHolePuncher.getRegistCount();

            // 当端末でのUDP Socket をオープン
            _socket = new P2pSocket(_p2pInfo, _bindPortNo, this);
            result = this._socket.open();
            if (result == false) {
                P2pCommonDataManager.getInstance().releaseBundleNo(_clientBundleNo);
                if (_initParam.getCallback() != null) {
                    CLibCallbackParam callbackParam = new CLibCallbackParam();
                    callbackParam.setCode(CLibConstats.CLIB_ERR_P2P);
                    callbackParam.setPinCode(_pinCode);
                    callbackParam.setRouting(3);
                    callbackParam.setObject(3);
                    _initParam.getCallback().callbackCLibError(callbackParam);
                }
                break;
            }

            // KeepAlive 開始
            // 規定回数のUDPプロトコルを受信ができなかった場合はセッション切断したようにみなす
            _keepAlive = new P2pKeepAlive(_socket, _encryptionType, _symmetricKey, _bundleDataManager, this);
            // Passing this as listener routes missed responses back into `keepAliveError`.
            _keepAlive.start(10, 10000);

            // TCPエントリーポイントの結果をIntegerに詰める
            ArrayList<Integer> portList = new ArrayList<>();
            // TCP Serverのスタート
            for (int i = 0; i < tcpServerCount; i++) {
                P2pTcpServer tcpServer = new P2pTcpServer(
                        _bundleNo,
                        _encryptionType,
                        _symmetricKey,
                        udpHolePuncher.getPortNo(i),
                        tcpConnectionType,
                        udpHolePuncher.getIpAddress(i),
                        _socket,
                        _p2pInfo,
                        _initParam,
                        _bundleDataManager);
                tcpServer.startServer();
                // The port is read after `startServer`, and list position i matches punch entry i.
                portList.add(tcpServer.getPortNo());
                _tcpServerList.add(tcpServer);
            }

            // 接続確立のコールバック
            // PIN Code/ポート番号一覧が渡される
            if (_initParam.getCallback() != null) {
                CLibCallbackParam callbackParam = new CLibCallbackParam();
                callbackParam.setCode(CLibConstats.CLIB_ST_STANDBY);
                callbackParam.setPinCode(_pinCode);
                callbackParam.setRouting(3);
                callbackParam.setObject(portList);
                _initParam.getCallback().callbackCLibStatus(callbackParam);
            }
            result = true;
        } while (false);
        return result;
    }

    /**
     * Sends the unbundle request before closing the socket, because sending needs the open socket;
     * the peer is not acknowledged here and the listener is not notified.
     */
    public void stop() {
        // Unbundleパケットを作成し先方に転送
        TouPacket unbundlePacket = TouPacket.createUnBundleRequestPacket(_bundleNo, _bundleDataManager.getPacketNo());
        if (_socket != null) {
            _socket.sendPacket(unbundlePacket, null);
        }
        P2pCommonDataManager.getInstance().releaseBundleNo(_clientBundleNo);

        // KeepAliveの解放
        if (_keepAlive != null) {
            _keepAlive.stop();
            _keepAlive = null;
        }
        // TCP Serverの解放
        for (P2pTcpServer server : _tcpServerList) {
            server.stopServer();
        }
        _tcpServerList.clear();

        // P2P socketの解放
        if (_socket != null) {
            _socket.close();
            _socket = null;
        }
    }

    // bundle切断の要求コマンド受信
    @Override
    public void didUnbundleRecieved(TouPacket packet) {
        // UNBUNDLEレスポンスを作成して送出
        TouPacket unbundlePacket = TouPacket.createUnBundleResponsePacket(
                packet._bundleNo,
                packet._packetNo,
                0,
                _encryptionType,
                _symmetricKey);
        // The response reuses the request's bundle and packet numbers so the peer can match it,
        // and goes out before the socket is closed.
        if (_socket != null) {
            _socket.sendPacket(unbundlePacket, null);
        }
        P2pCommonDataManager.getInstance().releaseBundleNo(_clientBundleNo);
        // KeepAliveの解放
        if (_keepAlive != null) {
            _keepAlive.stop();
            _keepAlive = null;
        }
        // TCP Serverの解放
        for (P2pTcpServer server : _tcpServerList) {
            server.stopServer();
        }
        _tcpServerList.clear();
        // P2P socketの解放
        if (_socket != null) {
            _socket.close();
            _socket = null;
        }

        // bundle切断のCallback
        if (_initParam.getCallback() != null) {
            // 未使用なのでnullを詰める
            CLibCallbackParam callbackParam = new CLibCallbackParam();
            // The disconnect status carries no object; receivers get null.
            callbackParam.setCode(CLibConstats.CLIB_ST_DISCONNECT);
            callbackParam.setPinCode(_pinCode);
            callbackParam.setRouting(3);
            callbackParam.setObject(null);
            _initParam.getCallback().callbackCLibStatus(callbackParam);
        }
        // bundle切断通知（P2P情報削除のため）
        if (_listener != null) {
            // The owner is told last, after all resources of this bundle are released.
            _listener.bundleDisconnect();
        }
    }

    // Keep Alive response not received
    @Override
    public void keepAliveError() {
        // Sends no unbundle packet; the order is socket close, then disconnect status, then TCP
        // server shutdown, then owner notification.
        P2pCommonDataManager.getInstance().releaseBundleNo(_clientBundleNo);
        // P2P socketの解放
        if (_socket != null) {
            _socket.close();
            _socket = null;
        }

        // bundle切断のCallback
        if (_initParam.getCallback() != null) {
            // 未使用なのでnullを詰める
            CLibCallbackParam callbackParam = new CLibCallbackParam();
            callbackParam.setCode(CLibConstats.CLIB_ST_DISCONNECT);
            callbackParam.setPinCode(_pinCode);
            callbackParam.setRouting(3);
            callbackParam.setObject(null);
            _initParam.getCallback().callbackCLibStatus(callbackParam);
        }

        // TCP Serverの解放
        for (P2pTcpServer server : _tcpServerList) {
            server.stopServer();
        }
        _tcpServerList.clear();

        // bundle切断通知（P2P情報削除のため）
        if (_listener != null) {
            _listener.bundleDisconnect();
        }
    }

    /**
     * Called after a peer unbundle or a keep-alive failure, but not by `stop`.
     */
    public interface P2pBundleEventListener {
        void bundleDisconnect();
    }
}
