/*
 * Finds the device's local IPv4 address by scanning its network interfaces.
 */
package jp.co.wellavio.touclientlibrary.utlility;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * クライアントライブラリの共通処理です。
 */
public class TouClientUtility {

    private TouClientUtility() {
    }

    /**
     * 稼働中のネットワークインターフェースからループバック以外のIPv4アドレスを取得します。
     * @return IPアドレス文字列、見つからない場合は null
     */
    public static String getLocalIpAddress() {
        try {
            // Returns the first IPv4 address of the first active non-loopback interface in
            // enumeration order, so when several networks are up the result depends on that order.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A socket error is only printed, and the method returns null, the same as when
            // nothing matches.
            e.printStackTrace();
        } catch (NullPointerException e) {
            // getNetworkInterfaces() は インターフェースがない場合 null を返す
        }
        return null;
    }
}
