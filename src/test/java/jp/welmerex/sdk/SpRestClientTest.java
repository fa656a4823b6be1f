package jp.welmerex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A lyrics request as the player makes it, against a lyrics service on the loopback address that
 * refuses calls without a valid licence key, as the real one does.
 */
@RunWith(RobolectricTestRunner.class)
public class SpRestClientTest {

    private HttpServer server;
    private final List<String> forms = new ArrayList<String>();
    /**
     * Holds each callback as text, such as "server -1"; lookUp returns the first entry.
     */
    private final List<String> outcome = new ArrayList<String>();

    /** The service answers each call with the given status and body. */
    private void service(final int status, final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/GetValvoTiaData.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream form = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads the whole form and stops at the end of the body, where read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    form.write(buffer, 0, n);
                }
                String request = URLDecoder.decode(form.toString("UTF-8"), "UTF-8");
                synchronized (forms) {
                    forms.add(request);
                }
                // A given body is sent as it is. When the body is null, a form carrying key= gets
                // status 00000001 and a form without it gets 00000003.
                String reply = body != null ? body
                        : request.contains("key=") ? "{\"status\":\"00000001\"}" : "{\"status\":\"00000003\"}";
                byte[] bytes = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // Writes the server's URL into the metadata that Robolectric keeps for this app, which
        // must already hold a metaData bundle. Each call to service overwrites the value with the
        // new port.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.valvotia.android.sdk.BaseUrl",
                        "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        // Stops at once, without waiting for open exchanges. The test stops each earlier server
        // itself and leaves the last one to this method.
        server.stop(0);
    }

    private String lookUp() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("key_title", "Song");
        bundle.putString("key_artist", "Singer");
        bundle.putString("lyricsType", "3");
        new SpRestClientBuilder(RuntimeEnvironment.getApplication(), SpRestRequest.LYRICS).create()
                .execute(bundle, new SpRestListener() {
                    @Override
                    public void onCompleted(Object result) {
                        outcome.add("completed " + result);
                    }

                    @Override
                    public void onServerError(SpServerError error) {
                        outcome.add("server " + error.code);
                    }

                    @Override
                    public void onNetworkError(SpNetworkError error) {
                        outcome.add("network " + error.code);
                    }

                    @Override
                    public void onDataError(SpDataError error) {
                        outcome.add("data " + error.code);
                    }

                    @Override
                    public void onCancelled() {
                        outcome.add("cancelled");
                    }
                });
        // Polls for up to about five seconds (500 rounds of 10 ms), idling the main looper each
        // round so that work posted there runs. If no outcome has arrived by then, get(0) throws
        // and the test fails.
        for (int i = 0; i < 500 && outcome.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome.get(0);
    }

    @Test
    public void statusesAndFailuresBecomeTheSdksErrors() throws Exception {
        service(200, "{\"status\":\"00000fff\"}");
        assertEquals("server " + SpServerError.MAINTENANCE, lookUp());
        // Each case stops its server and clears the outcome, because service binds a new server
        // and lookUp reads only the first outcome.
        stop();
        outcome.clear();
        service(200, "{\"status\":\"00000099\"}");
        assertEquals("server -1", lookUp());
        stop();
        outcome.clear();
        service(500, "{}");
        // An HTTP 500 goes to onNetworkError even with a JSON body, while a 200 whose body is not
        // JSON goes to onDataError.
        assertEquals("network 65539", lookUp());
        stop();
        outcome.clear();
        service(200, "not json");
        assertEquals("data 196610", lookUp());
    }
}
