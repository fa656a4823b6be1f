package jp.wellavio.cdreco.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the stand-ins of the outside services the app talks to, each on 127.0.0.1 at the address
 * the app's own settings give (README): the lyrics service, the lyrics-sharing relay, the app's
 * news, the CD Journal disc information service, the time (SNTP), the NAS, RemoteLink and the Wi-Fi drive. A service whose port is
 * already taken is left to the one that runs there (a first ./device run).
 */
public final class Services {
    static final java.util.List<HttpServer> RUNNING = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Services() {
    }

    /** Stops the services this process started (a test's, before another takes their ports). */
    public static void stopAll() {
        for (HttpServer server : RUNNING) server.stop(0);
        RUNNING.clear();
        SntpService.stop();
        Nas.stop();
        RemoteLink.stop();
    }

    /** Starts each service that is not running yet. */
    public static void startAll() {
        start(18080, "the lyrics service", LyricsService::handle);
        start(18082, "the lyrics-sharing relay", SmqRelay::handle);
        start(18083, "the app's news", InfoService::handle);
        start(18084, "the CD Journal service", CdJournalService::handle);
        SntpService.start();
        Nas.start();
        RemoteLink.start();
        WifiDrive.start();
    }

    /** One exchange of a service: the method, path, query or body in, a status and body out. */
    interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** Serves the handler at port, unless something already listens there; returns false then. */
    static boolean start(int port, String name, Handler handler) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> {
                try {
                    handler.handle(exchange);
                } catch (RuntimeException e) {
                    reply(exchange, 500, "text/plain", e.toString());
                } finally {
                    exchange.close();
                }
            });
            server.start();
            RUNNING.add(server);
            return true;
        } catch (BindException e) {
            System.out.println("> " + name + " already runs at 127.0.0.1:" + port);
            return false;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder of the services' data (stubs/services/data, or the property services.data). */
    static File data(String name) {
        return new File(System.getProperty("services.data", "stubs/services/data"), name);
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** The pairs of a query string or a form. */
    static Map<String, String> form(String encoded) {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return pairs;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return pairs;
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
