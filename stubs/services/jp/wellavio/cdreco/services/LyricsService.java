package jp.wellavio.cdreco.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the lyrics service (the SDK's com.valvotia.android.sdk.BaseUrl, 127.0.0.1:18080):
 * its API takes form-encoded POSTs carrying the caller's licence key and signature. This project
 * holds no licence and the stand-in knows no key, so, as the service does for a caller it cannot
 * identify, it answers each well-formed call with the licence status 00000003 and no lyrics.
 */
final class LyricsService {
    static final String STATUS_LICENSE = "00000003";
    private static final List<String> CALLS = Arrays.asList("/api/GetValvoTiaData.php", "/api/GetArtistList.php",
            "/api/GetRankingList.php", "/api/GetRecentList.php", "/api/GetPrereleaseList.php", "/api/RegistWish.php");

    private LyricsService() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        if (!CALLS.contains(exchange.getRequestURI().getPath())) {
            Services.reply(exchange, 404, "text/plain", "no such call");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.startsWith("application/x-www-form-urlencoded")) {
            Services.reply(exchange, 400, "text/plain", "a form POST is expected");
            return;
        }
        Map<String, String> form = Services.form(Services.body(exchange));
        if (form.isEmpty()) {
            Services.reply(exchange, 400, "text/plain", "the form is empty");
            return;
        }
        // the licence comes first, and no key is known here: with or without one, no lyrics
        Services.reply(exchange, 200, "application/json", "{\"status\":\"" + STATUS_LICENSE + "\"}");
    }
}
