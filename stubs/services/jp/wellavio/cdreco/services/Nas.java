/*
 * Serves a loopback SMB share by running smbd, and answers the app's UDP device discovery. start()
 * first binds the finder socket, whose daemon thread answers a valid discovery with two device
 * records. Then, unless the SMB port already accepts connections, it writes smb.conf and a user
 * map under nas.dir, registers the password through smbpasswd, and launches smbd in the
 * foreground. It then polls the port up to 50 times, 100 ms apart. stop(), which a shutdown hook
 * also runs, ends smbd and closes the finder.
 */
package jp.wellavio.cdreco.services;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The NAS at home, on this machine: Debian's samba (smbd) serving the share "contents" over a
 * folder (target/nas/contents, or the property nas.dir) at 127.0.0.1:14445 (the app's setting
 * R.integer.smb_port), user "nas" with password "nas-pass" (mapped to this machine's user), and
 * the answer of a NAS to the app's UDP finder (discovery at 127.0.0.1:51066, R.integer.finder_port;
 * the reply to the finder's port 51065 names this NAS at 127.0.0.1).
 */
public final class Nas {
    public static final String USER = "nas", PASSWORD = "nas-pass", SHARE = "contents";
    static final int SMB_PORT = 14445, FINDER_PORT = 51066, FINDER_REPLY_PORT = 51065;
    private static Process sSmbd;
    private static DatagramSocket sFinder;

    private Nas() {
    }

    /** The folder the share serves. */
    public static File share() {
        return new File(System.getProperty("nas.dir", "target/nas"), SHARE);
    }

    static void start() {
        startFinder();
        try (Socket s = new Socket("127.0.0.1", SMB_PORT)) {
            System.out.println("> the NAS already runs at 127.0.0.1:" + SMB_PORT);
            return;
        } catch (IOException e) {
            // nothing listens there yet
        }
        try {
            File dir = new File(System.getProperty("nas.dir", "target/nas")).getAbsoluteFile();
            String me = System.getProperty("user.name");
            for (String d : new String[]{"contents", "private", "lock", "state", "cache", "run", "ncalrpc"}) new File(dir, d).mkdirs();
            File conf = new File(dir, "smb.conf"), map = new File(dir, "users.map");
            Files.write(map.toPath(), (me + " = " + USER + "\n").getBytes(StandardCharsets.UTF_8));
            String d = dir.getPath();
            Files.write(conf.toPath(), ("[global]\n  server role = standalone server\n  workgroup = WORKGROUP\n"
                    + "  smb ports = " + SMB_PORT + "\n  interfaces = 127.0.0.1\n  bind interfaces only = yes\n  disable netbios = yes\n"
                    + "  pid directory = " + d + "/run\n  lock directory = " + d + "/lock\n  state directory = " + d + "/state\n"
                    + "  cache directory = " + d + "/cache\n  private dir = " + d + "/private\n  ncalrpc dir = " + d + "/ncalrpc\n"
                    + "  log file = " + d + "/smbd.log\n  passdb backend = tdbsam:" + d + "/private/passdb.tdb\n"
                    + "  username map = " + map + "\n  map to guest = never\n  restrict anonymous = 2\n  load printers = no\n  printcap name = /dev/null\n"
                    + "  disable spoolss = yes\n\n[" + SHARE + "]\n  path = " + d + "/contents\n  read only = no\n  force user = " + me + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            Process add = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", me).redirectErrorStream(true).start();
            try (OutputStream in = add.getOutputStream()) {
                in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
            }
            add.getInputStream().readAllBytes();
            if (add.waitFor() != 0) throw new IOException("smbpasswd refused the NAS user");
            sSmbd = new ProcessBuilder("smbd", "--foreground", "-s", conf.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(Nas::stop));
            for (int i = 0; i < 50; i++) {
                try (Socket s = new Socket("127.0.0.1", SMB_PORT)) {
                    return;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            System.out.println("> the NAS (smbd) did not start: see " + new File(dir, "smbd.out"));
        } catch (IOException | InterruptedException e) {
            System.out.println("> the NAS (smbd) could not start: " + e.getMessage());
        }
    }

    static void stop() {
        if (sSmbd != null) sSmbd.destroy();
        sSmbd = null;
        if (sFinder != null) sFinder.close();
        sFinder = null;
    }

    /** A device's answer to the finder: its type (7 a NAS), address 127.0.0.1, MAC and name. */
    static byte[] finderReply(int type, String deviceName, byte[] mac) {
        byte[] reply = new byte[132];
        reply[0] = (byte) type;
        reply[7] = 1; // firmware version
        byte[][] fields = {{127, 0, 0, 1}, {(byte) 255, 0, 0, 0}, {127, 0, 0, 1}};
        for (int i = 0; i < 3; i++) System.arraycopy(fields[i], 0, reply, 14 + 4 * i, 4);
        System.arraycopy(mac, 0, reply, 28, 6);
        byte[] name = deviceName.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, reply, 34, name.length);
        for (int i = 99; i < 115; i++) reply[i] = (byte) 0xFF; // no password
        System.arraycopy("IO-DATA".getBytes(StandardCharsets.US_ASCII), 0, reply, 115, 7);
        return reply;
    }

    /** Answers each discovery (command 0, "IO-DATA" at 115) for the devices here: this NAS, the Wi-Fi drive. */
    private static void startFinder() {
        try {
            sFinder = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), FINDER_PORT));
        } catch (SocketException e) {
            return; // another run answers
        }
        DatagramSocket socket = sFinder;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[132];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buf, buf.length);
                    socket.receive(request);
                    if (request.getLength() < 122 || buf[0] != 0 || !new String(buf, 115, 7, StandardCharsets.US_ASCII).equals("IO-DATA")) continue;
                    for (byte[] reply : new byte[][]{finderReply(7, "NAS-HERE", new byte[]{0x02, 0x00, 0x00, 0x4E, 0x41, 0x53}),
                            WifiDrive.finderReply()}) {
                        socket.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), FINDER_REPLY_PORT));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }, "NAS finder");
        t.setDaemon(true);
        t.start();
    }
}
