/*
 * Performs the UDP hole-punching handshake with a peer and exposes what the peer's response
 * carried. punching binds a local port and repeatedly sends a punching request to the address and
 * port from BrokerConnectP2pInfo, waiting for a punching response each time. The first valid
 * response is kept in _receiveTouPacket, and the getters read its payload without decrypting it,
 * so they give meaningful values only after punching returns true and return 0 or null before. As
 * the getters read it, the payload starts with a 16-byte key when encryption is on, then parameter
 * type and registration count (2 bytes each). Each registration then follows as a 2-byte port and
 * a 4- or 16-byte address, optionally followed by a 2-byte maximum connection count.
 */
package jp.co.wellavio.touclientlibrary.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.wellavio.touclientlibrary.broker.BrokerConnectP2pInfo;

public class UdpHolePuncher {
    /**
     * Equals the 34-byte header plus the 1024-byte maximum payload.
     */
    protected static final int PACKET_RECV_DATA_SIZE = 1058;
    /**
     * Parameter type plus registration count, two bytes each, ahead of the registration entries.
     */
    protected static final int TCP_PARAMTYPE_AND_CONN_COUNT_SIZE = 4;

    protected int _bindPortNo    = 0;
    protected BrokerConnectP2pInfo _p2pInfo = null;
    protected short _bundleNo    = -1;
    protected TouPacket _receiveTouPacket = null;
    /**
     * The constructor sets this to 0; it changes only when a response carries the optional
     * trailing field.
     */
    protected short _maxConnection = -1;

    public UdpHolePuncher(int bindPortNo, BrokerConnectP2pInfo p2pInfo, short bundleNo) {
        _bindPortNo = bindPortNo;
        _p2pInfo    = p2pInfo;
        _bundleNo   = bundleNo;
        _maxConnection = 0;
    }

    public boolean punching(int retryCount, int timeout) {
        DatagramSocket dgSocket = null;
        try {
            byte[] receiveData = new byte[PACKET_RECV_DATA_SIZE]; // 受信データ
            try {
                // A bind failure ends in the SocketException branch with false.
                dgSocket = new DatagramSocket(_bindPortNo);
                InetAddress peerAddress = InetAddress.getByName(_p2pInfo.getAddress());
                // One-byte payload, so the serialized request is 36 bytes, the last being the
                // spare byte used for the attempt counter.
                byte dummyData[] = {(byte) 0x80};
                TouPacket sendPacket = TouPacket.createPunchingRequestPacket(_bundleNo, 0, dummyData);
                ByteBuffer sendData = sendPacket.createPacketData();

                byte no = 0;
                for (int i = 0; i < retryCount; i++) {
                    // The first pass writes the counter into the spare byte at index 35; later
                    // passes step back one position and overwrite it, so attempts end with 0, 1, 2
                    // and so on, wrapping as a signed byte.
                    if (sendData.position() == sendData.limit())
                        sendData.position(sendData.position() -1);
                    sendData.put(no++);
                    byte fuguList1[] = sendData.array();
                    // Sends the whole backing array, regardless of the buffer's position.
                    DatagramPacket sendDgPacket = new DatagramPacket(fuguList1, fuguList1.length, peerAddress, _p2pInfo.getPort());

                    try {
                        dgSocket.send(sendDgPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed send skips the wait but still uses up the attempt.
                        continue;
                    }

                    // 応答を受信
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    try {
                        // The timeout applies per attempt, so the worst case is about retryCount
                        // times timeout milliseconds.
                        dgSocket.setSoTimeout(timeout);
                        // Only timeouts continue the loop; any other receive IOException reaches
                        // the outer catch and ends punching with false.
                        dgSocket.receive(receivePacket);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }

                    // Short, unparsable or non-response datagrams each consume an attempt; an
                    // unparsable one also resets _receiveTouPacket to null.
                    if (receivePacket.getLength() < TouPacket.TOU_PACKET_HEADER_SIZE) {
                        continue;
                    }

                    _receiveTouPacket = new TouPacket();
                    if (!_receiveTouPacket.setPacketData(receivePacket.getData(), receivePacket.getLength())) {
                        _receiveTouPacket = null;
                        continue;
                    }
                    if (_receiveTouPacket == null || _receiveTouPacket._packetType != TouPacket.TOU_PACKET_TYPE_PUNCHING_RES) {
                        continue;
                    }

                    // 有効なデータがないかもしれないのでチェックしてから取得
                    int pos = 0;
                    // Offsets assume the 16-byte key leads the payload whenever encryption is on,
                    // since the payload is read still encrypted.
                    if (_receiveTouPacket._encryptionType == TouPacket.TOU_PACKET_ENCRYPTION_TYPE_NONE) {
                        pos += 0;
                    } else {
                        pos += 16;
                    }
                    int okSize;
                    // Each registration is a 2-byte port plus a 4- or 16-byte address.
                    if (getParamType() == TouPacket.TOU_PACKET_PARAM_TYPE_IPV4) {
                        okSize = 2 + 4;
                    } else {
                        okSize = 2 + 16;
                    }
                    int tmpRegLen = getRegistCount();
                    okSize *= tmpRegLen;

                    // For example, unencrypted IPv4 with 2 registrations gives pos 4 + 12 = 16, so
                    // a payload of 18 bytes or more yields the max connection from bytes 16 and
                    // 17.
                    pos += TCP_PARAMTYPE_AND_CONN_COUNT_SIZE + okSize;
                    if (_receiveTouPacket._length > pos) {
                        int remain = _receiveTouPacket._length - pos;
                        if (remain >= 2) {
                            _maxConnection = (short)(_receiveTouPacket._packetData[pos + 0] << 8);
                            _maxConnection = (short)(_maxConnection | (_receiveTouPacket._packetData[pos + 1] & 0xff));
                        }
                    }
                    // Any valid punching response counts as success, whether or not the trailing
                    // field was present.
                    return true;
                }
            }catch (SocketException e) {
                e.printStackTrace();
                return false;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        finally {
            // The socket is closed on every exit path, including a successful return.
            if (dgSocket != null) {
                dgSocket.close();
            }
        }
        // Reached when every attempt fails, or at once when retryCount is 0 or less.
        return false;
    }

    public short getBundleNo() {
        // Comes from the response header rather than the constructor argument; 0 before a
        // successful punching.
        if (_receiveTouPacket != null) {
            return _receiveTouPacket._bundleNo;
        }

        return 0;
    }

    public byte[] getSymmetricKey() {
        if (_receiveTouPacket != null) {
            if (_receiveTouPacket._encryptionType == TouPacket.TOU_PACKET_ENCRYPTION_TYPE_XOR) {
                // A copy of the first 16 payload bytes, returned only for the XOR type.
                return Arrays.copyOfRange(_receiveTouPacket._packetData, 0, 16);
            }
        }

        return null;
    }

    public byte getEncryptionType() {
        if (_receiveTouPacket != null) {
            return _receiveTouPacket._encryptionType;
        }

        return 0;
    }

    /**
     * Reads a big-endian short at normalIndex for unencrypted packets or at encIndex otherwise;
     * with no response it returns 0, which equals the IPv4 parameter type.
     */
    public short getValueWithPramType(int normalIndex, int encIndex) {
        if (_receiveTouPacket != null) {
            if (_receiveTouPacket._encryptionType == TouPacket.TOU_PACKET_ENCRYPTION_TYPE_NONE) {
                short value = (short)(_receiveTouPacket._packetData[normalIndex+0] << 8);
                value = (short)(value | (_receiveTouPacket._packetData[normalIndex+1] & 0xff));
                return value;
            } else {
                short value = (short)(_receiveTouPacket._packetData[encIndex+0] << 8);
                value = (short)(value | (_receiveTouPacket._packetData[encIndex+1] & 0xff));
                return value;
            }
        }

        return 0;
    }

    public short getParamType() {
        return getValueWithPramType(0, 16);
    }

    public short getRegistCount() {
        return getValueWithPramType(2, 18);
    }

    /**
     * connectCnt is a 0-based registration index; for unencrypted IPv4, index 1 reads bytes 10 and
     * 11.
     */
    public short getPortNo(int connectCnt) {
        int bytesEachRegistration;
        int normalIndex, encIndex;

        if (getParamType() == TouPacket.TOU_PACKET_PARAM_TYPE_IPV4) {
            bytesEachRegistration = 6;
            normalIndex = TCP_PARAMTYPE_AND_CONN_COUNT_SIZE + connectCnt * bytesEachRegistration;
            encIndex = TCP_PARAMTYPE_AND_CONN_COUNT_SIZE + connectCnt * bytesEachRegistration + 16;
            return getValueWithPramType(normalIndex, encIndex);
        } else {
            bytesEachRegistration = 18;
            normalIndex = TCP_PARAMTYPE_AND_CONN_COUNT_SIZE + connectCnt * bytesEachRegistration;
            encIndex = normalIndex + 16;
            return getValueWithPramType(normalIndex, encIndex);
        }
    }

    /**
     * The address follows the port of the same registration; for unencrypted IPv4, index 1 copies
     * bytes 12 to 15.
     */
    public byte[] getIpAddress(int connectCnt) {
        if (_receiveTouPacket != null) {

            int flagSize;
            if (_receiveTouPacket._encryptionType == TouPacket.TOU_PACKET_ENCRYPTION_TYPE_XOR)
                flagSize = 16;
            else
                flagSize = 0;
            // パラメータ種別・登録数の後、各登録のポート番号（2バイト）に続くアドレス
            flagSize += TCP_PARAMTYPE_AND_CONN_COUNT_SIZE + 2;

            int bytesEachRegistration;

            if (getParamType() == TouPacket.TOU_PACKET_PARAM_TYPE_IPV4) {
                bytesEachRegistration = 6;
                int plusAddrPosition = connectCnt * bytesEachRegistration;
                int startAddrPosition = flagSize + plusAddrPosition;
                int endAddrPosition = startAddrPosition + 4;

                return Arrays.copyOfRange(_receiveTouPacket._packetData, startAddrPosition, endAddrPosition);
            } else {
                bytesEachRegistration = 18;
                int plusAddrPosition = connectCnt * bytesEachRegistration;
                int startAddrPosition = flagSize + plusAddrPosition;
                int endAddrPosition = startAddrPosition + 16;

                return Arrays.copyOfRange(_receiveTouPacket._packetData, startAddrPosition, endAddrPosition);
            }
        }

        return null;
    }

    /**
     * 0 unless the response carried the trailing field.
     */
    public short getPeerMaxConnection() {
        return _maxConnection;
    }
}
