package jp.wellavio.cdreco.services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the lyrics-sharing relay (meta-data com.evrenia.smq.BaseUrl, 127.0.0.1:18082):
 * rooms in memory, each holding the latest record its sender sent (the song, its place and times).
 * POST JSON /register gives a new room number to the sender's record, /update replaces the
 * room's record, /getinfo {RoomNumber} answers with it, /delinfo removes the room; errcode "0"
 * means done, "100" that no room has the number.
 */
final class SmqRelay {
    private static final Map<String, JsonObject> ROOMS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    private SmqRelay() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            Services.reply(exchange, 405, "text/plain", "POST is expected");
            return;
        }
        JsonObject request;
        try {
            request = GSON.fromJson(Services.body(exchange), JsonObject.class);
        } catch (JsonParseException e) {
            request = null;
        }
        if (request == null) {
            Services.reply(exchange, 400, "text/plain", "a JSON request is expected");
            return;
        }
        String room = request.has("RoomNumber") ? request.get("RoomNumber").getAsString() : null;
        JsonObject reply = new JsonObject();
        switch (exchange.getRequestURI().getPath()) {
            case "/register":
                do {
                    room = String.valueOf(1000 + RANDOM.nextInt(9000));
                } while (ROOMS.putIfAbsent(room, record(request, room)) != null);
                reply.addProperty("errcode", "0");
                break;
            case "/update":
                reply.addProperty("errcode", room != null && ROOMS.replace(room, record(request, room)) != null ? "0" : "100");
                break;
            case "/getinfo":
                JsonObject record = room == null ? null : ROOMS.get(room);
                if (record != null) reply = record.deepCopy();
                reply.addProperty("errcode", record != null ? "0" : "100");
                break;
            case "/delinfo":
                reply.addProperty("errcode", room != null && ROOMS.remove(room) != null ? "0" : "100");
                break;
            default:
                Services.reply(exchange, 404, "text/plain", "no such call");
                return;
        }
        reply.addProperty("RoomNumber", room);
        Services.reply(exchange, 200, "application/json", GSON.toJson(reply));
    }

    /** The record a room keeps: what the sender sent, under its room number. */
    private static JsonObject record(JsonObject request, String room) {
        JsonObject record = request.deepCopy();
        record.addProperty("RoomNumber", room);
        return record;
    }
}
