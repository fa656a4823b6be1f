/*
 * Listens for UDP discovery replies on one port in a background thread and turns each accepted
 * reply into a run of strings. The caller builds it with a port, calls receivePacket to start the
 * thread, then polls receiveStatus, isThreadAlive and getData, and may call stop to end early. The
 * thread and the outer object share the socket field and the stop flag, and both are reached only
 * through synchronized helpers. Each accepted reply appends exactly ten strings in a fixed order,
 * so readers must step through the list in groups of ten.
 */
package jp.wellavio.magicalfinder;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

public class ReceivePacket {
    /** 受信ポート */
    final static int DEFAULT_PORT = 51065;
    /** 受信バッファサイズ */
    final static int BUFSIZE = 132;

    /** 受信待ち時間（タイムアウト）10秒 */
    final static int WAIT_TIME = 10000;

    /**
     * APF関連
     */
    /** APF-Discover言 */
    final static int APF_DISCOVER = 0;
    /** APF-Reply言 */
    final static int APF_REPLY = 1;
    /** APF-Setup言 */
    final static int APF_SETUP = 2;
    /** APF-Auth言 */
    final static int APF_AUTH = 3;
    /** APF-Unlock言 */
    final static int APF_UNLOCK = 4;
    final static int APF_RR_REPLY = 5;
    final static int APF_RA_REPLY = 6;
    final static int APF_LANDISK_REPLY = 7;
    final static int APF_WRT_REPLY = 17;
    final static int APF_NAS_REPLY = 21;

    final static int APF_WAP_REPLY = 16;
    final static int APF_WCB_REPLY = 18;
    final static int APF_WRP_REPLY = 19;
    final static int APF_RT_REPLY = 20;
    final static int APF_IPCAM_REPLY = 22;
    final static int APF_STB_REPLY = 23; //STB2/SMS共通
    final static int APF_IPTUNER_REPLY = 24; //IPTUNER
    final static int APF_VPNBOX_REPLY = 25; //SERA
    final static int APF_WIRED_DEVICE_REPLY = 26; //wired device (SERD/SETD)


    /**
     * Created on first open and set back to null on close, so a second open reuses the existing
     * socket and a second close does nothing.
     */
    DatagramSocket recvSocket = null;

    int port = 0;
    ServerThread thread = null;
    /**
     * Set by stop and read by the receive loop between 500 ms receive timeouts, always through the
     * synchronized accessors.
     */
    boolean isStop = false;


    /**
     * Uses DEFAULT_PORT, 51065; no socket is bound until the thread runs.
     */
    public ReceivePacket() {
        thread = new ServerThread(DEFAULT_PORT);
    }

    public ReceivePacket(int port) {
        thread = new ServerThread(port);
    }

    @Override
    public void finalize() {
        _closeSocket();
    }

    public boolean openSocket(int port) {
        return _openSocket(port);
    }

    public void closeSocket() {
        _closeSocket();
    }

    /**
     * A Thread can be started only once, so each ReceivePacket runs one receive pass, and a second
     * call throws IllegalThreadStateException.
     */
    public void receivePacket() {
        thread.start();
    }

    /**
     * Blocks until the receive thread ends, which can take up to one 500 ms receive timeout after
     * the flag is set.
     */
    public void stop() {
        _threadInterrupt();
    }

    /**
     * Returns the thread's own list rather than a copy, so it keeps growing while the thread runs.
     */
    public ArrayList<String> getData() {
        return thread.strList;
    }

    /**
     * True once at least one reply has passed checkReply and been fully recorded.
     */
    public boolean receiveStatus() {
        return thread.receiveFlag;
    }

    public boolean isThreadAlive() {
        return thread.isAlive();
    }

    class ServerThread extends Thread {
        ArrayList<String> strList = new ArrayList<String>();
        boolean receiveFlag = false;
        int port = 0;

        public ServerThread(int port) {
            this.port = port;
        }

        public void run() {
            // If the port cannot be bound, the thread ends at once with an empty list and
            // receiveFlag still false.
            if (_openSocket(port) == false) {
                return;
            }
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

            byte[] recvBuf = new byte[BUFSIZE];

            DatagramPacket packet = new DatagramPacket(recvBuf, BUFSIZE);

            Date current = new Date();

            // Runs for WAIT_TIME minus one second, 9 seconds from the loop start, or until stop is
            // requested; a receive already waiting can push the end back by up to 500 ms.
            while (getElapsedTime(current) < WAIT_TIME - 1000 && isServerThreadStop() == false) {
                try {
                    // The short timeout lets the loop recheck the stop flag and the elapsed time
                    // every half second instead of blocking.
                    recvSocket.setSoTimeout(500);
                    recvSocket.receive(packet);
                } catch (SocketTimeoutException e) {
                    if (isServerThreadStop() == true) {
                        _closeSocket();
                        return;
                    }
                    continue;
                } catch (InterruptedIOException e) {
                    _closeSocket();
                    return;
                } catch (Exception e) {
                    _closeSocket();
                    return;
                }

                // The marker occupies bytes 115 to 121, so a reply shorter than 122 bytes cannot
                // be checked and is skipped.
                if (packet.getLength() < 115 + 7) {
                    continue;
                }
                // Decoded with the platform default charset and compared with a fixed
                // seven-character marker in checkReply.
                String magic = new String(recvBuf, 115, 7);
                // Byte 0 is the reply type code, read as unsigned 0 to 255.
                int data = bytetoint(recvBuf[0]);
                // 受信データチェック
                if (checkReply(data, magic)) {
                    // 新しい発見
                    // 対応製品名
                    String strMode = bytetoString(recvBuf[5]);
                    strList.add(strMode);

                    // Stored in decimal, e.g. a NAS reply gives "21".
                    String strKind = String.valueOf(data);
                    strList.add(strKind);

                    // IPアドレス
                    String strIPaddr = getAddr(recvBuf[14], recvBuf[15], recvBuf[16], recvBuf[17]);
                    strList.add(strIPaddr);

                    // サブネトマスク
                    String subnetmask = getAddr(recvBuf[18], recvBuf[19], recvBuf[20], recvBuf[21]);
                    strList.add(subnetmask);

                    // ゲートウェイ
                    String gateway = getAddr(recvBuf[22], recvBuf[23], recvBuf[24], recvBuf[25]);
                    strList.add(gateway);

                    // MACアドレス
                    String strMACaddr = bytetoString(recvBuf[28]) + ":" + bytetoString(recvBuf[29]) + ":" +
                            bytetoString(recvBuf[30]) + ":" + bytetoString(recvBuf[31]) + ":" +
                            bytetoString(recvBuf[32]) + ":" + bytetoString(recvBuf[33]);
                    strList.add(strMACaddr);

                    // デバイス名
                    String strDevName = new String(recvBuf, 34, 65);
                    ReturnStringValue stringValue = new ReturnStringValue();
                    stringValue = splitDevName(strDevName, data);
                    strList.add(stringValue.strDevName);
                    strList.add(stringValue.strDevMode);

                    // パスワード
                    String strPassword = "";
                    boolean isNullDate = true;
                    // Bytes 99 to 114 give 32 hex digits; if all sixteen bytes are 0xFF, the hex
                    // is replaced by the fixed literal below.
                    for (int i = 99; i < 115; i++) {
                        strPassword += bytetoString(recvBuf[i]);
                        if (recvBuf[i] != (byte) 0xFF) {
                            isNullDate = false;
                        }
                    }
                    if (isNullDate) {
                        strPassword = "Base64-encorded-password";
                    }
                    strList.add(strPassword);

                    // バージョン
                    String strFirmVersion = bytetoString(recvBuf[7]);
                    strList.add(strFirmVersion);

                    // Set only after all ten strings for this reply have been added.
                    receiveFlag = true;
                }
            }
            _closeSocket();
        }

        /**
         * Only LANDISK and NAS replies are split, at '@' if present, else at '?'. For example,
         * "box@abc" gives name "box" and mode "abc", and "box?abc" gives "box" and "?abc". The
         * name part is not trimmed, but the mode part is.
         */
        private ReturnStringValue splitDevName(String strDev, int data) {
            ReturnStringValue stringValue = new ReturnStringValue();

            if (data == APF_LANDISK_REPLY || data == APF_NAS_REPLY) {
                if (strDev.indexOf('@') >= 0 || strDev.indexOf('?') >= 0) {
                    String split[] = null;
                    if (strDev.indexOf('@') > -1) {
                        stringValue.strDevMode = "";
                        split = strDev.split("@");
                    } else {
                        stringValue.strDevMode = "?";
                        split = strDev.split("\\?");
                    }
                    stringValue.strDevName = split[0];
                    stringValue.strDevMode += split[1].trim();
                } else {
                    stringValue.strDevName = strDev.trim();
                    stringValue.strDevMode = "";
                }
            } else {
                stringValue.strDevName = strDev.trim();
                stringValue.strDevMode = "";
            }
            return stringValue;
        }

        /**
         * Accepts fifteen reply codes, from APF_REPLY through APF_WIRED_DEVICE_REPLY, and only
         * when the marker matches exactly; codes 0 and 2 to 4 and any others are rejected.
         */
        private boolean checkReply(int data, String magic) {
            // 受信データチェック
            if (data == APF_REPLY ||
                    data == APF_RR_REPLY ||
                    data == APF_RA_REPLY ||
                    data == APF_LANDISK_REPLY ||
                    data == APF_WAP_REPLY ||
                    data == APF_WRT_REPLY ||
                    data == APF_WCB_REPLY ||
                    data == APF_WRP_REPLY ||
                    data == APF_RT_REPLY ||
                    data == APF_NAS_REPLY ||
                    data == APF_IPCAM_REPLY ||
                    data == APF_STB_REPLY ||
                    data == APF_IPTUNER_REPLY ||
                    data == APF_VPNBOX_REPLY ||
                    data == APF_WIRED_DEVICE_REPLY) {
                if (magic.equals("IO-DATA")) {
                    return true;
                }
            }
            return false;
        }

        private String getAddr(byte addr0, byte addr1, byte addr2, byte addr3) {
            String ip = String.valueOf(bytetoint(addr0)) + "." +
                    String.valueOf(bytetoint(addr1)) + "." +
                    String.valueOf(bytetoint(addr2)) + "." +
                    String.valueOf(bytetoint(addr3));
            return ip;
        }

        /**
         * Pads to two uppercase hex digits, e.g. 0x0A becomes "0A".
         */
        private String bytetoString(byte buf) {
            String strData = Integer.toHexString(bytetoint(buf)).toUpperCase();
            if (strData.length() == 1) {
                strData = "0" + strData;
            }
            return strData;
        }

        /**
         * Masks off sign extension, so byte -1 becomes 255.
         */
        private int bytetoint(byte buf) {
            return buf & 0xFF;
        }

        private class ReturnStringValue {
            String strDevName = null;
            String strDevMode = null;

        }
    }

    /**
     * Returns true when a socket already exists, without checking which port it is bound to.
     */
    private synchronized boolean _openSocket(int port) {
        try {
            if (recvSocket == null) {
                recvSocket = new DatagramSocket(port);
            }
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private synchronized void _closeSocket() {
        if (recvSocket != null) {
            recvSocket.close();
            recvSocket = null;
        }
    }

    private synchronized boolean isServerThreadStop() {
        return isStop;
    }

    private synchronized void setServerThreadStop(boolean isStop) {
        this.isStop = isStop;
    }

    /**
     * The flag is set first so the loop can exit, join waits for the thread, and only then is the
     * socket closed.
     */
    private void _threadInterrupt() {
        setServerThreadStop(true);
        try {
            thread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        _closeSocket();
    }

    /**
     * Uses the wall clock, so changing the device time shifts the elapsed value.
     */
    private long getElapsedTime(Date stime) {
        Date ctime = new Date();
        return ctime.getTime() - stime.getTime();
    }

}
