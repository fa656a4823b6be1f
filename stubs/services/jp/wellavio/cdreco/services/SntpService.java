package jp.wellavio.cdreco.services;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Stand-in for the time server the app asks at its start (the NTP host, which the device's hosts
 * file sends to this machine): SNTP on UDP 127.0.0.1:123 (RFC 4330), answering each client request
 * with this machine's time.
 */
final class SntpService {
    /** Seconds from 1900 (NTP) to 1970 (Java). */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private static DatagramSocket sSocket;

    private SntpService() {
    }

    static void stop() {
        if (sSocket != null) sSocket.close();
        sSocket = null;
    }

    static void start() {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123));
            sSocket = socket;
        } catch (SocketException e) {
            System.out.println("> the time server runs already, or port 123 is not this user's: " + e.getMessage());
            return;
        }
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[48];
            while (true) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    long received = System.currentTimeMillis();
                    if (request.getLength() < 48 || (buffer[0] & 7) != 3) continue; // client mode only
                    byte[] reply = new byte[48];
                    reply[0] = (byte) (buffer[0] & 0x38 | 4); // no warning, the client's version, server mode
                    reply[1] = 1; // stratum: a reference clock
                    System.arraycopy(buffer, 40, reply, 24, 8); // originate: the client's transmit time
                    time(reply, 32, received);
                    time(reply, 40, System.currentTimeMillis());
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        }, "SNTP");
        t.setDaemon(true);
        t.start();
    }

    private static void time(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970, fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (seconds >> (24 - 8 * i));
            b[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
