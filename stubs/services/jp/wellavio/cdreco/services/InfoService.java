package jp.wellavio.cdreco.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the app's news (R.string.info_url, 127.0.0.1:18083): serves the files of its data
 * folder (stubs/services/data/info): info.json, {"notifyid", "url"} of the latest notice, and the
 * notice pages it names. A notice with a newer id than the app has seen is announced to the user.
 */
final class InfoService {
    private InfoService() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = Services.data("info/" + name);
        if (!"GET".equals(exchange.getRequestMethod()) || name.isEmpty() || name.contains("..") || !file.isFile()) {
            Services.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        Services.reply(exchange, 200, name.endsWith(".json") ? "application/json" : "text/html",
                new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
