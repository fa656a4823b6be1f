/*
 * Imitates RemoteLink's outside parts on loopback: a one-address STUN responder on a daemon
 * thread, a Digest-protected HTTPS broker, and the home device over HTTP and HTTPS, which serves
 * the NAS's files. start() sets the JDK's TLS groups, starts STUN, then loads the keytool PKCS12
 * certificate, creating it on first use. It binds the HTTPS servers only after the certificate
 * loads and returns early if it fails; a warm-up handshake with the broker follows. Sessions
 * handed out by the device's auth call stay in a shared map until disconnect.
 */
package jp.wellavio.cdreco.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins of RemoteLink's outside parts, on this machine:
 * - the STUN server (stun.server.example, UDP 127.0.0.1:3478): a binding request is answered with
 *   the XOR-MAPPED-ADDRESS the request came from; one asking for another address or port (the
 *   change-request attribute) gets no answer, as from a server that has one address;
 * - the broker (center.server.example, HTTPS 127.0.0.1:18443, the app's R.integer.center_server_port)
 *   behind Digest authentication with the app's broker account: GetRoute routes the PIN of the
 *   device here DIRECT to it (any other PIN is not registered, result 1), ConnectP2P refuses,
 *   NotesNotification takes the note;
 * - the RemoteLink device at home, a plain stand-in (HTTP 127.0.0.1:18480, HTTPS 18481, its
 *   certificate made by keytool in target/remotelink): /rl3/public/key.cgi gives the certificate
 *   encrypted with the PIN, /rl3/pincode.cgi says the PIN is registered, /raps/api.cgi answers
 *   auth, getinfo, geturl and disconnect, and /raps/<path> streams the NAS's files (Nas.share()).
 * The device's PIN, user and password are PIN, USER and PASSWORD.
 */
public final class RemoteLink {
    public static final String PIN = "RL3STANDIN0000000000000000000001", USER = "remote", PASSWORD = "remote-pass";
    static final int STUN_PORT = 3478, BROKER_PORT = 18443, HTTP_PORT = 18480, HTTPS_PORT = 18481;
    private static final String BROKER_USER = "<AUTH_USER_NAME>", BROKER_PASSWORD = "<AUTH_PASSWORD>", REALM = "broker";
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final Map<String, String> SESSIONS = new java.util.concurrent.ConcurrentHashMap<>();
    private static DatagramSocket sStun;
    private static KeyStore sKeys;

    private RemoteLink() {
    }

    static void start() {
        // the JDK's TLS keeps to the key exchange groups the device's provider can make too
        if (System.getProperty("jdk.tls.namedGroups") == null) System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1");
        startStun();
        try {
            sKeys = keys();
        } catch (Exception e) {
            System.out.println("> RemoteLink's certificate could not be made: " + e);
            return;
        }
        https(BROKER_PORT, "RemoteLink's broker", RemoteLink::broker);
        Services.start(HTTP_PORT, "the RemoteLink device", RemoteLink::device);
        https(HTTPS_PORT, "the RemoteLink device (https)", RemoteLink::device);
        warmUp();
    }

    /**
     * One handshake with the broker now: the JDK's TLS sets up its groups before the device adds
     * its own security provider (Conscrypt, which can't build some of the JDK's).
     */
    private static void warmUp() {
        if (java.security.Security.getProvider("Conscrypt") != null) return; // too late: a test's device runs
        try {
            SSLContext any = SSLContext.getInstance("TLS", "SunJSSE");
            any.init(null, new javax.net.ssl.TrustManager[]{new javax.net.ssl.X509TrustManager() {
                public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {
                }

                public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {
                }

                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[0];
                }
            }}, null);
            try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) any.getSocketFactory().createSocket("127.0.0.1", BROKER_PORT)) {
                socket.startHandshake();
            }
        } catch (Exception | Error e) {
            System.out.println("> RemoteLink's TLS did not start: " + e);
        }
    }

    static void stop() {
        if (sStun != null) sStun.close();
        sStun = null;
    }

    /** The device's key pair and certificate, made once by the JDK's keytool. */
    private static KeyStore keys() throws Exception {
        File dir = new File(System.getProperty("nas.dir", "target/nas")).getAbsoluteFile().getParentFile();
        File store = new File(dir, "remotelink/device.p12");
        if (!store.isFile()) {
            store.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys;
    }

    private static void https(int port, String name, Services.Handler handler) {
        try {
            // the JDK's own TLS, whatever provider the device installs
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(sKeys, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", exchange -> {
                try {
                    handler.handle(exchange);
                } catch (RuntimeException e) {
                    Services.reply(exchange, 500, "text/plain", e.toString());
                } finally {
                    exchange.close();
                }
            });
            server.start();
            Services.RUNNING.add(server);
        } catch (BindException e) {
            System.out.println("> " + name + " already runs at 127.0.0.1:" + port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- STUN ----

    private static void startStun() {
        try {
            sStun = new DatagramSocket(new InetSocketAddress("127.0.0.1", STUN_PORT));
        } catch (IOException e) {
            System.out.println("> a STUN server already runs at 127.0.0.1:" + STUN_PORT);
            return;
        }
        DatagramSocket socket = sStun;
        Thread stun = new Thread(() -> {
            byte[] buffer = new byte[800];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    byte[] reply = stunReply(Arrays.copyOf(buffer, request.getLength()), request.getAddress(), request.getPort());
                    if (reply != null) socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (IOException e) {
                    // closed
                }
            }
        }, "STUN server");
        stun.setDaemon(true);
        stun.start();
    }

    /** A binding success answer, or null for what this one-address server can't answer. */
    static byte[] stunReply(byte[] request, InetAddress from, int port) {
        // Only a Binding request (type 0x0001) with at least a 20-byte header passes. The magic
        // cookie is not checked, so a classic RFC 3489 request without it is also answered, yet
        // still with XOR-MAPPED-ADDRESS. An RFC 5389 server answers such a request with
        // MAPPED-ADDRESS instead.
        if (request.length < 20 || request[0] != 0 || request[1] != 1) return null;
        for (int at = 20; at + 4 <= request.length; ) {
            int type = (request[at] & 0xFF) << 8 | (request[at + 1] & 0xFF), length = (request[at + 2] & 0xFF) << 8 | (request[at + 3] & 0xFF);
            if (type == 0x0003 && length >= 4 && (request[at + 7] & 0x06) != 0) return null; // CHANGE-REQUEST
            at += 4 + (length + 3) / 4 * 4;
        }
        byte[] reply = new byte[32];
        reply[0] = 0x01;
        reply[1] = 0x01;
        reply[3] = 12;
        System.arraycopy(request, 4, reply, 4, 16); // magic cookie and transaction id
        reply[21] = 0x20; // XOR-MAPPED-ADDRESS
        reply[23] = 8;
        reply[25] = 0x01; // IPv4
        int xport = port ^ 0x2112;
        reply[26] = (byte) (xport >> 8);
        reply[27] = (byte) xport;
        byte[] ip = from.getAddress();
        // The address is XORed with request bytes 4 to 7 rather than the fixed magic cookie
        // 0x2112A442 that RFC 5389 uses, while the port above is XORed with the fixed 0x2112. For
        // a request that carries the cookie, both give the standard result.
        for (int i = 0; i < 4; i++) reply[28 + i] = (byte) (ip[i] ^ request[4 + i]);
        return reply;
    }

    // ---- the broker ----

    private static void broker(HttpExchange exchange) throws IOException {
        String body = Services.body(exchange);
        if (!digestValid(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate",
                    "Digest realm=\"" + REALM + "\", nonce=\"" + UUID.randomUUID() + "\", qop=\"auth\", algorithm=MD5");
            Services.reply(exchange, 401, "text/plain", "authentication required");
            return;
        }
        String path = exchange.getRequestURI().getPath(), answer;
        if (path.equals("/cs/GetRoute")) {
            answer = PIN.equals(tag(body, "pin_code"))
                    ? "<result_code>0</result_code><routing><method priority=\"1\">DIRECT</method></routing>"
                    + "<device_address>127.0.0.1</device_address><direct_port><port id=\"1\">" + HTTP_PORT
                    + "</port><port id=\"2\">" + HTTPS_PORT + "</port></direct_port>"
                    : "<result_code>1</result_code>"; // not registered
        } else if (path.equals("/cs/ConnectP2P")) {
            answer = "<result_code>1</result_code>";
        } else if (path.equals("/cs/NotesNotification")) {
            answer = "<result_code>0</result_code>";
        } else {
            Services.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        Services.reply(exchange, 200, "text/xml", "<results><enc_type>0</enc_type>" + answer + "</results>");
    }

    /** The request's Digest answer matches the broker account's (RFC 2617, MD5). */
    private static boolean digestValid(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(header.substring(7));
        while (m.find()) p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        if (!BROKER_USER.equals(p.get("username")) || !REALM.equals(p.get("realm"))) return false;
        String ha1 = md5(BROKER_USER + ":" + REALM + ":" + BROKER_PASSWORD), ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
        String expected = p.get("qop") != null
                ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String attribute(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    // ---- the device at home ----

    private static void device(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (path.equals("/rl3/public/key.cgi")) {
            key(exchange);
        } else if (path.equals("/rl3/pincode.cgi")) {
            Map<String, String> form = Services.form(Services.body(exchange));
            boolean known = PIN.equalsIgnoreCase(form.get("pincode"));
            Services.reply(exchange, 200, "text/xml", "<response result=\"" + (known ? 1 : 2) + "\"/>");
        } else if (path.equals("/raps/api.cgi")) {
            Services.reply(exchange, 200, "text/xml", api(Services.body(exchange)));
        } else if (path.startsWith("/raps/")) {
            stream(exchange, new File(Nas.share().getParentFile(), URLDecoder.decode(path.substring(6), StandardCharsets.UTF_8)));
        } else {
            Services.reply(exchange, 404, "text/plain", "not found");
        }
    }

    /** The certificate, after a prefix whose first byte is its length, encrypted with the PIN. */
    private static void key(HttpExchange exchange) throws IOException {
        try {
            byte[] cert = sKeys.getCertificate("device").getEncoded(), prefix = new byte[5];
            new SecureRandom().nextBytes(prefix);
            prefix[0] = (byte) prefix.length;
            byte[] plain = new byte[(prefix.length + cert.length + 15) / 16 * 16];
            System.arraycopy(prefix, 0, plain, 0, prefix.length);
            System.arraycopy(cert, 0, plain, prefix.length, cert.length);
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PIN.toUpperCase().getBytes(StandardCharsets.US_ASCII), "AES"));
            byte[] data = aes.doFinal(plain);
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request of the RAPS api: auth, getinfo, geturl, disconnect. */
    static String api(String request) {
        String type = attribute(request, "type");
        if ("auth".equals(type)) {
            if (!USER.equals(tag(request, "name")) || !PASSWORD.equals(tag(request, "password"))) return "<response result=\"10\"/>";
            String session = UUID.randomUUID().toString().replace("-", "");
            SESSIONS.put(session, USER);
            return "<response result=\"0\" session=\"" + session + "\"/>";
        }
        if ("getinfo".equals(type)) return "<response result=\"0\"/>";
        String session = attribute(request, "session");
        if (session == null || !SESSIONS.containsKey(session)) return "<response result=\"2\"/>";
        if ("disconnect".equals(type)) {
            SESSIONS.remove(session);
            return "<response result=\"0\"/>";
        }
        if ("geturl".equals(type)) {
            String file = tag(request, "path").replace("&amp;", "&");
            if (file == null || file.contains("..") || !new File(Nas.share().getParentFile(), file).isFile()) return "<response result=\"3\"/>";
            StringBuilder url = new StringBuilder("http://127.0.0.1:" + HTTP_PORT + "/raps");
            for (String part : file.substring(1).split("/")) url.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
            return "<response result=\"0\"><file><url>" + url + "</url></file></response>";
        }
        return "<response result=\"1\"/>";
    }

    /** A NAS file from the byte the Range asks for. */
    private static void stream(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || file.getPath().contains("..")) {
            Services.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        long size = file.length(), from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) from = Math.min(size, Long.parseLong(range.substring(6).split("-")[0]));
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".flac") ? "audio/flac" : "audio/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(range != null ? 206 : 200, head ? -1 : size - from);
        if (head) return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            // the player stopped reading
        }
    }
}
