package jp.co.wellavio.touclientlibrary.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Digest authentication as the broker server on the loopback address checks it. */
@RunWith(RobolectricTestRunner.class)
public class DigestAuthenticatorTest {

    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    private URL serverWithChallenge(final String challenge) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cs/GetRoute", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                int status = 401;
                if (authorization == null) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", challenge);
                } else {
                    Map<String, String> p = new HashMap<String, String>();
                    Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(authorization);
                    while (m.find()) {
                        p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
                    }
                    try {
                        String ha1 = md5("user:broker:secret");
                        String ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
                        String expected = p.containsKey("qop")
                                ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                                : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
                        if (expected.equals(p.get("response")) && "/cs/GetRoute?x=1".equals(p.get("uri"))
                                && "op4".equals(p.get("opaque"))) {
                            status = 200;
                        }
                    } catch (Exception e) {
                        throw new java.io.IOException(e);
                    }
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/cs/GetRoute?x=1");
    }

    private int post(URL url, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection = new DigestAuthenticator().httpDigestAuth(connection, "user", password);
        connection.setDoOutput(true);
        connection.getOutputStream().write("<request/>".getBytes("UTF-8"));
        return connection.getResponseCode();
    }

    @Test
    public void answersTheChallengeWithAndWithoutQop() throws Exception {
        URL url = serverWithChallenge("Digest realm=\"broker\", qop=\"auth,auth-int\", nonce=\"n0nce\", opaque=\"op4\"");
        assertEquals(200, post(url, "secret"));
        assertEquals(401, post(url, "wrong"));
        server.stop(0);

        assertEquals(200, post(serverWithChallenge("Digest realm=\"broker\", nonce=\"abc\", opaque=\"op4\""), "secret"));
    }

    @Test
    public void noDigestChallengeLeavesTheRequestWithoutAuthorization() throws Exception {
        URL url = serverWithChallenge("Basic realm=\"broker\"");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection = new DigestAuthenticator().httpDigestAuth(connection, "user", "secret");
        assertEquals("POST", connection.getRequestMethod());
        assertNull(connection.getRequestProperty("Authorization"));
    }
}
