package jp.wellavio.rapscommunicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.rapscommunicate.communicate.LoginRapsCommnicate;
import jp.wellavio.rapscommunicate.communicate.RapsCommunicateBase.RapsRequestResultType;
import jp.wellavio.rapscommunicate.msg.RapsErrMsg;
import jp.wellavio.rapscommunicate.xml.GetURLRapsParser;
import jp.wellavio.rapscommunicate.xml.ServerInfoRapsParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The RAPS auth request against a device on the loopback address, and what its answers mean. */
@RunWith(RobolectricTestRunner.class)
public class RapsLoginTest {

    private HttpServer server;
    private final List<String> requests = new ArrayList<String>();

    private LoginRapsCommnicate deviceAnswering(final String answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/raps/api.cgi", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                requests.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        ShareData.getInstance().setIsSSL(false);
        return new LoginRapsCommnicate("127.0.0.1", String.valueOf(server.getAddress().getPort()), "admin", "a&b");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void loginSendsTheUserAndKeepsTheSession() throws Exception {
        ServerInfoRapsParser parser = new ServerInfoRapsParser();
        RapsRequestResultType result = deviceAnswering("<response result=\"0\" session=\"SID42\"/>").requestPost(parser);

        assertEquals(RapsRequestResultType.NORMAL, result);
        assertEquals("SID42", parser.getLoginInfo().getSessionid());
        assertEquals(1, requests.size());
        String request = requests.get(0);
        assertTrue(request, request.startsWith("POST "));
        assertTrue(request, request.contains("<request type=\"auth\"><user><name>admin</name>"
                + "<password>a&amp;b</password><clientid>CDRECO</clientid></user></request>"));
    }

    @Test
    public void aRefusedLoginIsAResultErrorWithTheAuthMessage() throws Exception {
        ServerInfoRapsParser parser = new ServerInfoRapsParser();
        assertEquals(RapsRequestResultType.RESULT_ERROR,
                deviceAnswering("<response result=\"10\"/>").requestPost(parser));
        assertEquals(10, parser.getResultCode());

        String[] message = new RapsErrMsg().RapsErrDialogMsg(parser.getResultCode(), RuntimeEnvironment.getApplication());
        assertArrayEquals(new String[] {"Authentication error",
                "Login failed. Check the user name and password.\n\nError code: 10"}, message);
        // codes without their own text share the default one
        assertEquals("Could not communicate with the device.\n\nError code: 258",
                new RapsErrMsg().RapsErrDialogMsg(258, RuntimeEnvironment.getApplication())[1]);
    }

    @Test
    public void geturlPointsTheStreamAtTheTunnelPort() {
        ShareData.getInstance().setIpAddress("127.0.0.1");
        ShareData.getInstance().setHttpPort("50080");
        GetURLRapsParser parser = new GetURLRapsParser();
        assertTrue(parser.parse("<response result=\"0\"><file><url>http://192.0.2.1:80/raps/ab/c.flac</url></file></response>"));
        assertEquals("http://127.0.0.1:50080/raps/ab/c.flac", parser.getURL());
        assertEquals(false, new GetURLRapsParser().parse("<response result=\"0\"><other/></response>"));
    }
}
