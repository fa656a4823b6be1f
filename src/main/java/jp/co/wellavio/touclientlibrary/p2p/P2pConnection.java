/*
 * Relays one client TCP channel over a packet-based P2P transport that numbers, acknowledges and
 * resends packets. connect() registers with the P2pSocket, starts a 100 ms resend timer and sends
 * an open request; didReceived then moves the connection through OPENING, OPEN and CLOSING back to
 * CLOSE. After a successful open response, RelayThread reads the client channel and turns each
 * read into a data request. Incoming data requests are reordered in a ring buffer and written to
 * the client in sequence order. Sent packets wait in three maps keyed by sequence number until a
 * response removes them or ResendTimerTask gives up, and the connection's monitor guards these
 * maps.
 */
package jp.co.wellavio.touclientlibrary.p2p;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.wellavio.touclientlibrary.LogUtil;
import jp.co.wellavio.touclientlibrary.broker.BrokerConnectP2pInfo;

/**
 * One relayed connection, identified by its bundle and connection numbers, which incoming packets
 * must match before didReceived acts on them.
 */
public class P2pConnection implements P2pSocket.P2pSocketListener {

    /**
     * Slot count of the receive ring buffer: a data packet that arrives early is stored at
     * sequenceNo % 1000 if it lies within 999 of the next expected number.
     */
    protected static final int P2P_PACKET_RECV_BUFFER_SIZE = 1000;
    /**
     * isAppendable compares against this, so RelayThread stops reading from the client once more
     * than 16 sent packets are still waiting for a response.
     */
    protected static final int P2P_PACKET_SEND_BUFFER_SIZE = 16;

    /**
     * RelayThread reads up to this many client bytes per data request when the encryption type is
     * 0; otherwise it reads up to the next constant, 1008.
     */
    protected static final int P2P_CONNECTION_RECV_SIZE = 1024;
    protected static final int P2P_CONNECTION_ENC_RECV_SIZE = 1008;

    protected short                     _connectionNo = 0;
    protected short                     _bundleNo = 0;

    /**
     * Outgoing sequence counter; reset to 0 when the open response succeeds, so the first data
     * request after opening carries 1.
     */
    protected volatile AtomicInteger    _sequenceNo = new AtomicInteger(0);

    protected byte                      _encryptionType = 0;
    protected byte[]                    _symmetricKey = null;



    /**
     * Set to null by the disconnect methods, which also ends the write loop in sendClient and the
     * select loop in RelayThread.
     */
    protected volatile SocketChannel    _clientSocket = null;
    protected BrokerConnectP2pInfo      _p2pInfo = null;
    protected volatile P2pConnectionListener _listener = null;

    protected P2pSocket                 _p2pSocket = null;
    protected P2pConnectionStatus       _status = P2pConnectionStatus.CLOSE;
    protected P2pBundleDataManager      _bundleDataManager = null;
    /**
     * The timer and its task exist from connect() until stopResendTimer, or until the task cancels
     * itself after a failed close request.
     */
    protected volatile Timer            _timer = null;
    protected volatile ResendTimerTask  _task = null;

    /**
     * These three maps share their keys: sendPacket adds an entry to each, responses and the timer
     * remove them together, and ResendTimerTask reads them under the same monitor.
     */
    protected volatile ConcurrentHashMap<Integer,TouPacket> _sendPacketMap = new ConcurrentHashMap<Integer,TouPacket>(16);
    protected volatile ConcurrentHashMap<Integer,Long> _sendTimeMap = new ConcurrentHashMap<Integer,Long>(16);
    protected volatile ConcurrentHashMap<Integer,Integer> _sendCountMap = new ConcurrentHashMap<Integer,Integer>(16);

    /**
     * Holds data packets that arrived ahead of _recvSequenceNo until the gap before them is
     * filled; cleared on connect and after a relay failure.
     */
    protected volatile TouPacket[]      _recvPacketMap = new TouPacket[P2P_PACKET_RECV_BUFFER_SIZE];
    /**
     * Next incoming data sequence number to deliver to the client; connect() sets it to 1 because
     * the peer's counter never hands out 0.
     */
    protected int                       _recvSequenceNo = 0;

    /**
     * Sequence number of this side's close request, allocated once so every resend of the request
     * reuses it; 0 means none has been allocated yet.
     */
    protected int                       _closeReqSeqNo = 0;


    /* Connect Params */
    protected short _portNo;
    protected short _paramType;
    protected byte[] _ipAddress;

    /**
     * Only stores its arguments; no packets are sent and no timer runs until connect() is called.
     */
    public P2pConnection(SocketChannel sock,short bundleNo,byte encType,byte[] symKey,short connectionNo,P2pSocket p2pSocket
            , short portNo, short paramType, byte[] ipAddress, BrokerConnectP2pInfo p2pInfo, P2pBundleDataManager manager, P2pConnectionListener listener) {

        _clientSocket = sock;
        _bundleNo = bundleNo;
        _encryptionType = encType;

        _symmetricKey = symKey;

        _connectionNo = connectionNo;
        _p2pSocket = p2pSocket;

        _portNo = portNo;
        _paramType = paramType;
        _ipAddress = ipAddress;
        _p2pInfo = p2pInfo;
        _bundleDataManager = manager;
        _listener = listener;
    }

    /**
     * Returns true without doing anything unless the status is CLOSE; otherwise the result is
     * whether the open request was handed to the socket.
     */
    public boolean connect() {

        // 現在のステータスが CLOSEの場合のみ接続可能
        if (_status != P2pConnectionStatus.CLOSE)
            return true;

        // Registers this object with the P2pSocket under its connection number, so that incoming
        // packets can reach didReceived.
        _p2pSocket.setConnectionNo(_connectionNo, this);

        // A daemon timer, so it does not keep the JVM alive; the task runs at once and then every
        // 100 ms.
        _timer = new Timer(true);
        _task = new ResendTimerTask(this);
        _timer.schedule(_task, 0, 100);

        // 受信Packet管理マップ初期化
        for (int i = 0; i < P2P_PACKET_RECV_BUFFER_SIZE; i++) {
            _recvPacketMap[i] = null;
        }

        _recvSequenceNo = 1;
        // 終了要求シーケンス初期化
        _closeReqSeqNo = 0;

        // open要求送信
        _status = P2pConnectionStatus.OPENING;
        // The status must already be OPENING here, because sendOpenRequest returns false in any
        // other state.
        return sendOpenRequest();
    }

    /**
     * Each label is padded to seven characters, which keeps log lines aligned; "UNKNOWN" is
     * returned only if the status matches no case.
     */
    public String getStatus() {
        String ret = "UNKNOWN";

        switch (_status) {
            case CLOSE:
                ret = "CLOSE  ";
                break;
            case CLOSING:
                ret = "CLOSING";
                break;
            case OPEN:
                ret = "OPEN   ";
                break;
            case OPENING:
                ret = "OPENING";
                break;
        }

        return ret;
    }

    /**
     * With the flag set, the status becomes CLOSING and a close request goes out while the timer
     * keeps running, so the connection stays registered until a close response or close request
     * completes it in didReceived. Without the flag, the connection is closed locally at once.
     */
    public void disconnect(boolean sendCloseRequestFlag) {

        if (sendCloseRequestFlag) {
            // ステータスを CLOSINIGに変更する
            _status = P2pConnectionStatus.CLOSING;
            // 終了要求パケットを送信
            sendCloseRequest();

        } else {
            // ステータスを CLOSEに変更する
            _status = P2pConnectionStatus.CLOSE;

            // タイマーを削除する
            stopResendTimer();
        }

        // This is true only on the path without the flag, because the other path leaves the status
        // at CLOSING.
        if (_status == P2pConnectionStatus.CLOSE) {
            _clientSocket = null;

            _p2pSocket.removeConnectionNo(_connectionNo);
            if (_listener != null) {
                _listener.didDisconnect(_connectionNo);
            }
        }
    }

    /**
     * Sets CLOSE before sending, so sendPacket does not store the close request for resending and
     * it goes out at most once; the request carries sequence number 0 rather than _closeReqSeqNo.
     */
    public void disconnect_forError() {

        LogUtil.System("P2PCONN * DISCONE * STATUS:" + getStatus() + " disconnect_forError in");

        _status = P2pConnectionStatus.CLOSE;
        // 終了要求パケットを送信
        sendCloseRequest_forError();

        // タイマーを削除する
        stopResendTimer();

        _clientSocket = null;
        _p2pSocket.removeConnectionNo(_connectionNo);
        if (_listener != null) {
            _listener.didDisconnect(_connectionNo);
        }
    }

    /**
     * Unlike the other disconnect methods, this one sends no close request, does not notify the
     * listener, closes the client channel itself and sets the connection number to 0 after
     * unregistering it.
     */
    public void forceDisconnect()
    {
        _status=P2pConnectionStatus.CLOSE;
        stopResendTimer();
        _p2pSocket.removeConnectionNo(_connectionNo);
        _connectionNo=0;

        try {
            _clientSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }


    /** Cancels the resend timer and its task, if they run. */
    private void stopResendTimer() {
        if (_task != null) {
            _task.cancel();
            _task = null;
        }
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * Increments and returns the counter, skipping 0: if the counter stands at -1 after wrapping,
     * the first increment gives 0 and the second gives 1.
     */
    protected int getSequenceNo() {

        synchronized (this) {
            int ret;

            ret = _sequenceNo.addAndGet(1);

            // 0は無効値なので再採番する
            if (ret == 0) {
                ret = _sequenceNo.addAndGet(1);
            }

            return ret;
        }

    }

    /**
     * True while at most 16 packets are waiting for a response, so one more can be added and the
     * map can reach 17 entries.
     */
    protected synchronized boolean isAppendable() {
        if (_sendPacketMap.size() <= P2P_PACKET_SEND_BUFFER_SIZE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A packet is stored for resending only if the socket accepted it and the connection is not
     * CLOSE; its send count starts at 1 and ResendTimerTask increments it on each resend.
     */
    protected boolean sendPacket(TouPacket packet) {

        synchronized (this) {
            boolean ret = false;

            ret = _p2pSocket.sendPacket(packet, this);

            // 送信バッファへ積む
            if (ret && (_status != P2pConnectionStatus.CLOSE)) {
                Integer pktNo = new Integer(packet._sequenceNo);
                _sendPacketMap.put(pktNo, packet);
                _sendTimeMap.put(pktNo, new Long(System.currentTimeMillis()));
                _sendCountMap.put(pktNo, new Integer(1));
            }

            return ret;
        }

    }

    /**
     * Sent only in OPENING; it goes through sendPacket, so it is resent until the open response
     * removes it from the maps.
     */
    protected boolean sendOpenRequest() {
        boolean ret = false;

        if (_status != P2pConnectionStatus.OPENING)
            return false;

        int packetNo = _bundleDataManager.getPacketNo();

        TouPacket pkt = TouPacket.createOpenRequestPacket(_bundleNo
                , _connectionNo
                , packetNo
                , _portNo
                , _paramType
                , _ipAddress
                , _encryptionType
                , _symmetricKey);

        ret = sendPacket(pkt);

        return ret;
    }

    /**
     * Sent only in CLOSING; the first call allocates _closeReqSeqNo and later calls reuse it, so
     * the peer sees one request however often it is resent.
     */
    protected boolean sendCloseRequest() {
        boolean ret = false;

        if (_status != P2pConnectionStatus.CLOSING)
            return false;

        // seqNoを一回だけ採番する（リトライに必要）
        if (_closeReqSeqNo == 0) {
            _closeReqSeqNo = getSequenceNo();
        }

        int packetNo = _bundleDataManager.getPacketNo();

        TouPacket pkt = TouPacket.createCloseRequestPacket(_bundleNo, _connectionNo, packetNo, _closeReqSeqNo);

        ret = sendPacket(pkt);

        return ret;
    }

    protected boolean sendCloseRequest_forError() {

        int packetNo = _bundleDataManager.getPacketNo();

        TouPacket pkt = TouPacket.createCloseRequestPacket(_bundleNo, _connectionNo, packetNo,0);

        return sendPacket(pkt) ;
    }


    /**
     * Goes straight to the P2pSocket with a null listener rather than through sendPacket, so a
     * close response is never stored or resent.
     */
    protected boolean sendCloseResponce(int packetNo, int seqNo) {
        boolean ret = false;

        TouPacket pkt = TouPacket.createCloseResponsePacket(_bundleNo, _connectionNo, packetNo, 0, _encryptionType, _symmetricKey, seqNo);
        ret = _p2pSocket.sendPacket(pkt, null);

        return ret;
    }

    /**
     * Sent only in OPEN; each call uses a new sequence number, and sendPacket keeps the packet
     * until a data response with that number arrives.
     */
    protected boolean sendDataRequest(byte[] data) {
        boolean ret = false;

        if (_status != P2pConnectionStatus.OPEN)
            return false;

        // 送信シーケンス採番
        int seqNo = getSequenceNo();
        int packetNo = _bundleDataManager.getPacketNo();

        TouPacket pkt = TouPacket.createDataRequestPacket(_bundleNo
                , _connectionNo
                , packetNo
                , seqNo
                , data
                , _encryptionType
                , _symmetricKey);

        ret = sendPacket(pkt);

        return ret;
    }

    /**
     * Builds the response from the received packet, and, like the close response, it is sent once
     * and never stored for resending.
     */
    protected boolean sendDataResponce(TouPacket pktRecv, short errorCode) {
        boolean ret = false;

        TouPacket pktSend = TouPacket.createDataResponcePacketWithPacket(pktRecv, errorCode, _encryptionType, _symmetricKey);
        ret = _p2pSocket.sendPacket(pktSend, null);

        return ret;
    }

    /*********************************************************
     * Return: 送信成功時 true
     *    引数 : 送信データ
     *    
     *    Memo : プロキシからのデータをクライアントに中継する
     * 
     */
    protected boolean sendClient(byte[] data) {
        // Returns true only when one write finishes the bytes still remaining. An empty array, an
        // IOException, a null channel or too many zero-length writes all return false, and callers
        // treat false as a relay failure.
        int remain, sendtry;
        boolean ret = false;

        do {
            // 引数チェック
            if (data.length == 0)
            {
                ret = false;
                break;
            }

            // 送信バッファをバイトバッファに変換
            ByteBuffer buf = ByteBuffer.wrap(data, 0, data.length);

            // 送信データをクライアントへ送信
            remain = data.length;
            sendtry = 0;

            // The loop also ends when a disconnect sets the channel to null, leaving ret false.
            while (remain != 0 && _clientSocket != null) {
                int written =0;
                // ソケットへ書き込み
                try {
                    written = _clientSocket.write(buf);

                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }

                // The ByteBuffer position advances with each write, so remain always equals the
                // bytes not yet written and partial writes add up correctly.
                if (written == remain) {
                    ret = true;
                    break;
                } else if (written > 0) {
                    remain -= written;
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 書き込めなかった場合は待ち時間を延ばしながらリトライする
                    if (sendtry == 40) {
                        break;
                    } else {
                        sendtry++;
                        try {
                            if (sendtry < 3) {
                                Thread.sleep(30);
                            } else if (sendtry < 10) {
                                Thread.sleep(100);
                            } else if (sendtry < 20) {
                                Thread.sleep(200);
                            } else if (sendtry < 30) {
                                Thread.sleep(300);
                            } else {
                                Thread.sleep(400);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        } while(false);

        return ret;
    }

    /**
     * Maps packet type codes to fixed eight-character names; only the CLOSING log line in
     * didReceived uses it.
     */
    private String getPacketType(TouPacket pkt ) {
        switch(pkt._packetType) {
            case 1: return "PUNCHREQ";
            case 2: return "PUNCHRES";
            case 3: return "OPEN_REQ";
            case 4: return "OPEN_RES";
            case 7: return "CLOSEREQ";
            case 8: return "CLOSERES";
            case 5: return "DATA_REQ";
            case 6: return "DATA_RES";

            case 9: return "UNBUNREQ";
            case 10: return "UNBUNRES";

            case -2: return "CTRL_REQ";
            case -1:return "CTRL_RES";
            default: return "_UNKNOWN";
        }
    }

    /*********************************************************
     * Return: none
     *    引数 : Proxyから受信したパケット
     *    
     *    Memo :  P2pSocket(P2pSockeListener)からのコールバック受信イベント
     * 
     */
    @Override
    public void didReceived(TouPacket pktRecv) {
        // Runs as the P2pSocket listener callback; packets for another bundle or connection are
        // dropped before decryption, and which packet types are handled depends on _status.
        if (pktRecv == null)
            return;

        String type = getPacketType(pktRecv);

        // パケットのbundleNo および connectionNo を確認する
        if (pktRecv._bundleNo != _bundleNo || pktRecv._connectionNo != _connectionNo)
            return;

        pktRecv.decryption(_symmetricKey);
        switch(_status) {
            case OPENING:
                // OPEN_RESPONCEのみ処理する
                if (pktRecv._packetType == 4) {
                    // An open response must carry exactly two bytes, a big-endian error code;
                    // anything else is ignored and the timer keeps resending the open request.
                    if (pktRecv._length != 2 || pktRecv._packetData.length  != 2) {
                        return;
                    }

                    // パケット送信に対するレスポンスの受信となるので、送信バッファに登録した送信パケット情報は削除する
                    Integer resPacketNo = new Integer(pktRecv._sequenceNo);
                    synchronized (this) {
                        _sendTimeMap.remove(resPacketNo);
                        _sendCountMap.remove(resPacketNo);
                        _sendPacketMap.remove(resPacketNo);
                    }

                    short errCode;

                    // Big-endian decode: bytes 0x01 and 0x02 give (1 << 8) + 2 = 258, and only 0
                    // means success.
                    errCode = (short)(((pktRecv._packetData[0] & 0xff) << 8) + (pktRecv._packetData[1] & 0xff));

                    if (errCode == 0) {
                        // 接続済みとする
                        _status = P2pConnectionStatus.OPEN;

                        // 送信シーケンス無効化
                        _sequenceNo.set(0);

                        // データ中継スレッドを開始する
                        new RelayThread().start();
                    }
                }
                break;

            case OPEN:
                // open状態のフェーズ
                if (pktRecv._packetType == 5) {

                    // 自パケットが待っている受信シーケンスより大きい場合
                    if (_recvSequenceNo > pktRecv._sequenceNo) {
                        sendDataResponce(pktRecv, (short) 0);
                    }
                    // 自パケットが待っている受信シーケンスと同じ場合
                    else if (_recvSequenceNo == pktRecv._sequenceNo) {
                        // DataResponceを返す
                        sendDataResponce(pktRecv, (short) 0);

                        if (!sendClient(pktRecv._packetData)){

                            // データ中継スレッドが停止したときの対応
                            // 最終的に接続を切ることになるが、下記処理は必ず行う
                            disconnect_forError();

                            // 受信パケット管理マップをクリアする
                            for (int i = 0; i < P2P_PACKET_RECV_BUFFER_SIZE; i++) {
                                _recvPacketMap[i] = null;
                            }
                            break;
                        }

                        // 受信シーケンスを変更する
                        _recvSequenceNo++;

                        // 受信パケットマップを見て、受信シーケンスが連続していれば、であればデータを届ける
                        TouPacket tmpPacket = null;
                        // Drains packets that were buffered ahead of the gap. Example: expected 5,
                        // slots 6 and 7 filled; delivering 5 then 6 and 7 stops at empty slot 8
                        // with _recvSequenceNo at 8.
                        while ((tmpPacket = _recvPacketMap[_recvSequenceNo % P2P_PACKET_RECV_BUFFER_SIZE]) != null) {
                            _recvPacketMap[_recvSequenceNo % P2P_PACKET_RECV_BUFFER_SIZE] = null;
                            if(sendClient(tmpPacket._packetData) != true){
                                // データ中継スレッドが停止したときの対応
                                // 最終的に接続を切ることになるが、下記処理は必ず行う
                                disconnect_forError();

                                for (int i = 0; i < P2P_PACKET_RECV_BUFFER_SIZE; i++) {
                                    _recvPacketMap[i] = null;
                                }
                                break;
                            }

                            // 受信シーケンスを変更する
                            _recvSequenceNo++;
                        }
                    }
                    // 自パケットが待っている受信シーケンスにより小さい場合
                    else {
                        // Stores the packet only within the window from the next expected number
                        // to 999 beyond it; the long casts keep the upper bound from overflowing
                        // int, and packets further ahead are dropped without a response so the
                        // peer resends them.
                        if ((_recvSequenceNo <= pktRecv._sequenceNo) 
                                && ((long)(pktRecv._sequenceNo) <= (long)(_recvSequenceNo + (P2P_PACKET_RECV_BUFFER_SIZE - 1)))) {
                            _recvPacketMap[pktRecv._sequenceNo % P2P_PACKET_RECV_BUFFER_SIZE] = pktRecv;
                            sendDataResponce(pktRecv, (short) 0);
                        }
                    }
                } else if (pktRecv._packetType == 6) {
                    // A data response must carry exactly a two-byte error code; any nonzero code
                    // starts a close through disconnect(true).
                    if (pktRecv._length != 2 || pktRecv._packetData.length  != 2) {
                        return;
                    }

                    short resCode = (short)(((pktRecv._packetData[0] & 0xff) <<8) + (pktRecv._packetData[1] & 0xff));
                    // 正常応答以外は通信断と考える
                    if (resCode != 0) {
                        disconnect(true);
                    } else {
                        // データ送信前に個別にロックして処理してしまう
                        Integer resPacketNo = new Integer(pktRecv._sequenceNo);
                        synchronized (this) {
                            // タイマースレッド送信対象から外部化させる為に、送信時間記録用マップから削除する
                            _sendTimeMap.remove(resPacketNo);
                            // タイマースレッド管理マップからデータを削除する
                            _sendCountMap.remove(resPacketNo);
                            // 送信要求したデータを送信バッファから削除する
                            TouPacket mapPacket = _sendPacketMap.remove(resPacketNo);

                            // ここで該当パケットがなかった場合には、無視する
                            if (mapPacket == null)
                                return;
                        }
                    }

                } else if (pktRecv._packetType == 7) {
                    // A close request is accepted only when all earlier data has been delivered
                    // and nothing of ours is unacknowledged; otherwise it is ignored and the
                    // peer's resend retries it later.
                    if (_recvSequenceNo != pktRecv._sequenceNo) {
                        return;
                    }
                    // 送信バッファに応答待ちのパケットがあれば、ここでは終了しない
                    if (_sendPacketMap.size() > 0) {
                        return;
                    }
                    // disconnect(false) on the next lines overwrites this status with CLOSE, stops
                    // the timer and notifies the listener.
                    _status = P2pConnectionStatus.CLOSING;
                    LogUtil.System("P2PCONN * DIDRECV * STATUS:OPEN    CHGE:CLOSING");
                    sendCloseResponce(pktRecv._packetNo, pktRecv._sequenceNo);
                    disconnect(false);
                }
                break;

            case CLOSING:
                // センド・レシーブパケットの処理を行い、すべて実行が完了したら、終了する

                LogUtil.System("P2PCONN * DIDRECV * STATUS:CLOSING RECV:" + type +
                        " Conn:" + _connectionNo + " pkt:" + pktRecv._packetNo + " seq:" + pktRecv._sequenceNo + " recvseq:" + _recvSequenceNo);

                // Data requests are still acknowledged and delivered in order while closing, using
                // the same rules as in OPEN.
                if (pktRecv._packetType == 5) {
                    if (_recvSequenceNo > pktRecv._sequenceNo) {
                        sendDataResponce(pktRecv, (short) 0);
                    } else if (_recvSequenceNo == pktRecv._sequenceNo) {
                        sendDataResponce(pktRecv, (short) 0);
                        if (sendClient(pktRecv._packetData) != true) {
                            // データ中継スレッドが停止したとき
                            disconnect_forError();

                            for (int i = 0; i < P2P_PACKET_RECV_BUFFER_SIZE; i++) {
                                _recvPacketMap[i] = null;
                            }
                            break;
                        }

                        // 受信シーケンスを変更する
                        _recvSequenceNo++;

                        TouPacket tmpPacket = null;
                        while ((tmpPacket = _recvPacketMap[_recvSequenceNo % P2P_PACKET_RECV_BUFFER_SIZE]) != null) {
                            _recvPacketMap[_recvSequenceNo % P2P_PACKET_RECV_BUFFER_SIZE] = null;
                            if (sendClient(tmpPacket._packetData) != true) {
                                // データ中継スレッドが停止したとき
                                disconnect_forError();

                                for (int i = 0; i < P2P_PACKET_RECV_BUFFER_SIZE; i++) {
                                    _recvPacketMap[i] = null;
                                }

                                break;
                            }

                            // 受信シーケンスを変更する
                            _recvSequenceNo++;
                        }
                    } else {

                        if ((_recvSequenceNo <= pktRecv._sequenceNo)
                                && (((long)pktRecv._sequenceNo) <= (long)(_recvSequenceNo + (P2P_PACKET_RECV_BUFFER_SIZE - 1))))
                        {
                            _recvPacketMap[pktRecv._sequenceNo % P2P_PACKET_RECV_BUFFER_SIZE] = pktRecv;
                            sendDataResponce(pktRecv, (short) 0);
                        }
                    }
                } else if (pktRecv._packetType == 6) {

                    if (pktRecv._length != 2 || pktRecv._packetData.length  != 2) {
                        return;
                    }

                    short resCode = (short)(((pktRecv._packetData[0] & 0xff) <<8) + (pktRecv._packetData[1] & 0xff));
                    if ( resCode != 0) {
                        disconnect(true);
                    } else {
                        // データ送信前に個別にロックして処理してしまう
                        Integer resPacketNo = new Integer(pktRecv._sequenceNo);
                        synchronized (this) {
                            // パケット送信に対するレスポンスの受信となるので、送信バッファに登録した送信パケット情報は削除する

                            // タイマースレッド送信対象から外部化させる為に、送信時間記録用マップから削除する
                            _sendTimeMap.remove(resPacketNo);
                            // タイマースレッド管理マップからデータを削除する
                            _sendCountMap.remove(resPacketNo);
                            // 送信要求したデータを送信バッファから削除する
                            TouPacket mapPacket = _sendPacketMap.remove(resPacketNo);

                            // ここで該当パケットがなかった場合には、無視する
                            if (mapPacket == null)
                                return;
                        }
                    }

                } else if (pktRecv._packetType == 7) {

                    // Unlike in OPEN, a close request whose sequence number is at or below the
                    // next expected one is accepted here, since both sides may be closing at once.
                    if (_recvSequenceNo < pktRecv._sequenceNo){
                        return;
                    }

                    // 送信バッファに応答待ちのパケットがあれば、ここでは終了しない
                    if (_sendPacketMap.size() > (_sendPacketMap.containsKey(_closeReqSeqNo) ? 1 : 0)) {
                        return;
                    }

                    _status = P2pConnectionStatus.CLOSE;
                    sendCloseResponce(pktRecv._packetNo, pktRecv._sequenceNo);
                    disconnect(false);

                } else if (pktRecv._packetType == 8) {
                    _status = P2pConnectionStatus.CLOSE;
                    disconnect(false);
                }

                break;
            default:
                break;
        }
    }

    enum P2pConnectionStatus {
        CLOSE,
        OPENING,
        OPEN,
        CLOSING
    };

    /**************************************************************

        タイマースレッド(送信パケットタイマー処理制御)


     *************************************************************/
    protected class ResendTimerTask extends TimerTask {

        protected P2pConnection _connection = null;

        public ResendTimerTask(P2pConnection connection) {
            this._connection = connection;
        }

        /**
         * Runs every 100 ms under the connection's monitor, walking keys in ascending order; a
         * packet is resent once 500 ms have passed since its last send, and at most one give-up is
         * handled per run.
         */
        @Override
        public void run() {
            synchronized (P2pConnection.this) {
                // 送信バッファのキーを取り出して、シーケンス番号ソートしたキーリストを生成する
                Set<Integer> keySet = _sendTimeMap.keySet();

                TreeSet<Integer> sortedKeySet = new TreeSet<Integer>(keySet);

                long timenow = System.currentTimeMillis();

                Iterator iterator = sortedKeySet.iterator();
                while (iterator.hasNext()) {
                    Integer pktNo = (Integer)iterator.next();

                    Long lngSendTime = _sendTimeMap.get(pktNo);

                    if (lngSendTime == null) {
                        continue;
                    }

                    // リトライは0.5秒毎
                    if (timenow - lngSendTime < 500) {
                        continue;
                    }

                    Integer intSendCount = _sendCountMap.get(pktNo);
                    if (intSendCount == null) {
                        continue;
                    }

                    TouPacket mapPacket = _sendPacketMap.get(pktNo);

                    // 規定回数リトライが失敗したら、通信断としてみなす
                    if (intSendCount >= 20){
                        if (mapPacket._packetType == 7) {
                            cancel();
                            _task = null;

                            // Removes the cancelled task from the timer's queue;
                            // disconnect_forError then cancels the timer itself through
                            // stopResendTimer.
                            _timer.purge();

                            _connection.disconnect_forError();
                        } else {
                            _sendTimeMap.remove(pktNo);
                            _sendCountMap.remove(pktNo);
                            _sendPacketMap.remove(pktNo);
                            _connection.disconnect(true);
                        }
                        return;
                    }

                    // chekc has map pachet
                    if (mapPacket == null) {
                        // 登録がない場合
                        _sendTimeMap.remove(pktNo);
                        _sendCountMap.remove(pktNo);
                        continue;
                    }

                    // リトライ対象のパケットが見つかった場合
                    // パケット再送信
                    _p2pSocket.sendPacket(mapPacket, _connection);

                    // 再送信時間更新
                    _sendTimeMap.put(pktNo,new Long(System.currentTimeMillis()));
                    // The send count only grows here, so it reaches 20 after 19 resends.
                    _sendCountMap.put(pktNo, new Integer(intSendCount + 1));
                }
            }

        }
    }

    /**************************************************************

        データスレッド(クライアントからのデータをProxyに中継する）


     *************************************************************/
    protected class RelayThread extends Thread{

        public RelayThread() {
            super();
        }

        /**
         * Reads the client channel with a selector and sends each read as a data request. A read
         * of -1, or an exception that leaves the result at -1, starts a close through
         * disconnect(true) and ends the loop.
         */
        @Override
        public void run() {
            super.run();

            Selector ep = null;
            boolean isEnd = false;

            // The buffer is allocated once and reused for every read.
            ByteBuffer buf = ByteBuffer.allocate(
                    _encryptionType == 0 ? P2P_CONNECTION_RECV_SIZE : P2P_CONNECTION_ENC_RECV_SIZE);
            if (_clientSocket == null) {
                return;
            }
            if (!_clientSocket.isOpen()){
                return;
            }

            try {
                // セレクタ生成
                ep = Selector.open();

                // 読み込みイベントを登録する
                _clientSocket.register(ep, SelectionKey.OP_READ);

            } catch (IOException e) {
                // 失敗時に例外が発生した場合、接続が失敗と見なし、コネクションリストからの削除を促す
                e.printStackTrace();
                // Failing to open or register the selector is reported as an open error, so the
                // listener can remove the connection.
                if (_listener != null) {
                    _listener.didOpenError(_connectionNo);
                }
                return;
            }

            if (ep == null) {
                return;
            }

            // エポールループ
            while (!isEnd && _clientSocket != null) {
                int n = 0;

                try {
                    // The 500 ms timeout lets the loop notice when a disconnect sets _clientSocket
                    // to null, even when no data arrives.
                    n = ep.select(500);

                    if (n < 0) {
                        break;
                    }

                    Set<SelectionKey> selectionKeys = ep.selectedKeys();

                    // エポールフォアループ
                    for (SelectionKey selectionKey : selectionKeys) {
                        try {

                            // 選択キーが切り離されていないか
                            if (!selectionKey.isValid()) {
                                continue;
                            }

                            // 読み込み可能か
                            if (selectionKey.isReadable()) {

                                // ------------------------------------------------------
                                // 送信バッファが一杯でないかチェック
                                // ------------------------------------------------------
                                if (!isAppendable()) {
                                    // バッファフル状態の時は一定時間おく
                                    try {
                                        // While the send buffer is full, nothing is read, so the
                                        // client's data stays in the socket and the key is
                                        // selected again on a later pass.
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    continue;
                                }

                                // 読み込みにチャンスあり
                                SocketChannel channel = (SocketChannel) selectionKey.channel();

                                // 読み込み用バッファに格納
                                buf.clear();
                                int ret=-1;
                                try {
                                    // Closed, interrupted and not-yet-connected exceptions leave
                                    // ret at -1, which the check below treats as end of stream.
                                    ret = channel.read(buf);
                                } catch (ClosedByInterruptException e) {
                                    e.printStackTrace();
                                } catch (AsynchronousCloseException e) {
                                    e.printStackTrace();
                                } catch (NotYetConnectedException e) {
                                    e.printStackTrace();
                                } catch (ClosedChannelException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();

                                    // 例外発生時は接続切断として終了する
                                    isEnd = true;
                                    disconnect(true);
                                    break;
                                }   // try

                                if (ret == 0) {
                                    // まれに0を返す
                                } else {
                                    if (ret >= 0) {

                                        // いったんbyte[]に格納
                                        byte[] arr = buf.array();
                                        // buf is cleared and reused on the next read, so an array
                                        // of exactly ret bytes is copied out for the data request.
                                        byte[] sendData = new byte[ret];

                                        // 実際に読み込まれた分だけコピー
                                        System.arraycopy(arr, 0, sendData, 0, ret);

                                        // データリクエスト送信
                                        sendDataRequest(sendData);
                                    } else {

                                        // エラー時は終了要求送信
                                        isEnd = true;
                                        disconnect(true);
                                    }
                                }   // if (ret == 0)-else
                            }   // if (selectionKey.isReadable())

                            } catch (CancelledKeyException e) {
                                e.printStackTrace();
                            }
                        } // for(; ; ;; )
                    }   // try
                        catch (IOException e) {
                            e.printStackTrace();
                            isEnd = true;
                            break;
                        }
                        catch (CancelledKeyException e) {
                            LogUtil.System("############ CancelledKeyException");
                            e.printStackTrace();
                            isEnd = true;
                            break;
                        }
            }   // while

            // Closing the selector ends the channel's registration with it.
            if (ep != null) {
                try {
                    // エポールインターフェースインスタンスを閉じる
                    ep.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**************************************************************

        リスナー


    *************************************************************/
    public interface P2pConnectionListener{
        /**
         * Called by disconnect(false) and disconnect_forError after the connection is
         * unregistered, but not by forceDisconnect.
         */
        public void didDisconnect(short connId);
        /**
         * Called only by RelayThread when opening the selector or registering the client channel
         * throws.
         */
        public void didOpenError(short connId);
    }

}
