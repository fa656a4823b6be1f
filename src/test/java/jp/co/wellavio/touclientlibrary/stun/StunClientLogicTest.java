package jp.co.wellavio.touclientlibrary.stun;

import org.junit.After;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * The NAT check that RemoteLink runs before it registers: behind a NAT, the filtering tests ask a
 * STUN server on 127.0.0.1 (one that names a second address, where nothing answers) to answer
 * from another address and port, then from another port, and the replies it gets or misses give
 * the filtering type.
 */
public class StunClientLogicTest {
    private DatagramSocket mServer;

    /** A STUN server that answers binding requests, and a change request only for another port when it may. */
    private int serve(final boolean answersAnotherPort) throws Exception {
        mServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[StunTypes.MAX_STUN_MESSAGE_SIZE];
            try {
                for (;;) {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    mServer.receive(request);
                    int change = 0;
                    for (int at = 20; at + 8 <= request.getLength(); at += 4 + ((buffer[at + 2] & 0xFF) << 8 | buffer[at + 3] & 0xFF)) {
                        if ((buffer[at] << 8 | buffer[at + 1] & 0xFF) == StunTypes.STUN_ATTRIBUTE_CHANGEREQUEST) change = buffer[at + 7];
                    }
                    if ((change & 0x04) != 0 || (change == 0x02 && !answersAnotherPort)) continue;
                    byte[] reply = new byte[44];
                    reply[0] = 0x01;
                    reply[1] = 0x01;
                    reply[3] = 24;
                    System.arraycopy(buffer, 4, reply, 4, 16);
                    // XOR-MAPPED-ADDRESS: the client seen from outside as 192.0.2.7:40000
                    reply[21] = 0x20;
                    reply[23] = 8;
                    reply[25] = 0x01;
                    int port = 40000 ^ 0x2112;
                    reply[26] = (byte) (port >> 8);
                    reply[27] = (byte) port;
                    byte[] outside = {(byte) (192 ^ 0x21), (byte) (0 ^ 0x12), (byte) (2 ^ 0xA4), (byte) (7 ^ 0x42)};
                    System.arraycopy(outside, 0, reply, 28, 4);
                    // OTHER-ADDRESS: 127.0.0.2, a port above the server's
                    reply[32] = (byte) 0x80;
                    reply[33] = 0x2C;
                    reply[35] = 8;
                    reply[37] = 0x01;
                    reply[38] = (byte) ((mServer.getLocalPort() + 1) >> 8);
                    reply[39] = (byte) (mServer.getLocalPort() + 1);
                    reply[40] = 127;
                    reply[43] = 2;
                    mServer.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            } catch (Exception e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return mServer.getLocalPort();
    }

    @After
    public void closeTheServer() {
        mServer.close();
    }

    private String filtering(boolean answersAnotherPort) throws Exception {
        StunClientLogicConfig config = new StunClientLogicConfig();
        config.setServerAddress("127.0.0.1", serve(answersAnotherPort));
        final BlockingQueue<StunInfo> finished = new ArrayBlockingQueue<>(1);
        StunClientLogic logic = new StunClientLogic();
        logic.initialize(config, finished::add);
        logic.binding();
        return finished.poll(20, TimeUnit.SECONDS).getNatFiltering();
    }

    /** No answer from another address and port, but one from another port. */
    @Test
    public void anAnswerFromAnotherPortOnlyIsAddressDependentFiltering() throws Exception {
        assertEquals("AddressDependentFiltering", filtering(true));
    }

    /** No answer to either change request: the last one's timeout decides. */
    @Test
    public void noAnswerFromAnotherPortIsAddressAndPortDependentFiltering() throws Exception {
        assertEquals("AddressAndPortDependentFiltering", filtering(false));
    }
}
