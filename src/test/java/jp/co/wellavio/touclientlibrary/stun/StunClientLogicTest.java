package jp.co.wellavio.touclientlibrary.stun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The binding test against a STUN server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class StunClientLogicTest {

    @Test
    public void bindingReportsTheMappedAddressTheServerSaw() throws Exception {
        final DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final BlockingQueue<byte[]> requests = new ArrayBlockingQueue<byte[]>(8);
        Thread responder = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[800];
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    server.receive(request);
                    requests.add(Arrays.copyOf(buffer, request.getLength()));
                    byte[] reply = new byte[32];
                    reply[0] = 0x01;
                    reply[1] = 0x01;
                    reply[3] = 12;
                    System.arraycopy(buffer, 4, reply, 4, 16); // cookie and transaction id
                    reply[20] = 0x00;
                    reply[21] = 0x20; // XOR-MAPPED-ADDRESS
                    reply[23] = 8;
                    reply[25] = 0x01; // IPv4
                    int port = request.getPort() ^ 0x2112;
                    reply[26] = (byte) (port >> 8);
                    reply[27] = (byte) port;
                    byte[] ip = request.getAddress().getAddress();
                    for (int i = 0; i < 4; i++) {
                        reply[28 + i] = (byte) (ip[i] ^ buffer[4 + i]);
                    }
                    server.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }
        });
        responder.start();

        StunClientLogicConfig config = new StunClientLogicConfig();
        config.setServerAddress("127.0.0.1", server.getLocalPort());
        final BlockingQueue<StunInfo> finished = new ArrayBlockingQueue<StunInfo>(1);
        StunClientLogic logic = new StunClientLogic();
        logic.initialize(config, new StunClientLogic.StunClientLogicListener() {
            @Override
            public void didStunTestFinish(StunInfo info) {
                finished.add(info);
            }
        });
        logic.binding();

        StunInfo info = finished.poll(10, TimeUnit.SECONDS);
        server.close();
        assertNotNull(info);
        assertEquals("127.0.0.1", info.getMappedAddress());
        assertEquals(info.getLocalPort(), info.getMappedPort());
        // no OTHER-ADDRESS: the NAT tests are skipped and stay unknown
        assertEquals("UnknownBehavior", info.getNatBehavior());
        assertEquals("UnknownFiltering", info.getNatFiltering());

        byte[] request = requests.poll(1, TimeUnit.SECONDS);
        assertEquals(28, request.length);
        assertArrayEquals(new byte[] {0x00, 0x01, 0x00, 0x08, 0x21, 0x12, (byte) 0xA4, 0x42},
                Arrays.copyOf(request, 8));
        // the binding request asks for no change of address or port
        assertArrayEquals(new byte[] {0x00, 0x03, 0x00, 0x04, 0, 0, 0, 0},
                Arrays.copyOfRange(request, 20, 28));
    }
}
