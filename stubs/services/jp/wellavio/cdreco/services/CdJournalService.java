package jp.wellavio.cdreco.services;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the CD Journal disc information service (R.string.cdjournal_url,
 * 127.0.0.1:18084), answering from its data file (stubs/services/data/cdjournal.json: albums with
 * their songs, artists, news) in the JSON the app reads: GET /album?title=&artist= (or ?kcd=),
 * /artist?name=, /news?namecd=, /song?title=&artist=&album=, /songartist?kcd=&discno=&trackno=.
 * Names match without regard to case; nothing matching is 204; release dates are yyyyMMdd.
 */
final class CdJournalService {
    private static final Gson GSON = new Gson();

    private CdJournalService() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = Services.form(exchange.getRequestURI().getRawQuery());
        JsonObject db;
        try (Reader in = Files.newBufferedReader(Services.data("cdjournal.json").toPath())) {
            db = GSON.fromJson(in, JsonObject.class);
        }
        JsonArray found = new JsonArray();
        JsonElement data = found;
        switch (exchange.getRequestURI().getPath()) {
            case "/album": {
                JsonArray results = new JsonArray();
                for (JsonElement a : db.getAsJsonArray("albums")) {
                    JsonObject album = a.getAsJsonObject();
                    boolean match = q.containsKey("kcd") ? is(album, "kcd", q.get("kcd"))
                            : is(album, "titlenm", q.get("title")) && byArtist(db, album, q.get("artist"));
                    if (match) results.add(expand(db, album));
                }
                if (results.size() > 0) {
                    JsonObject search = new JsonObject();
                    search.addProperty("search_album", q.getOrDefault("title", ""));
                    search.addProperty("search_artist", q.getOrDefault("artist", ""));
                    search.add("results", results);
                    found.add(search);
                }
                break;
            }
            case "/artist":
                for (JsonElement a : db.getAsJsonArray("artists")) {
                    if (!is(a.getAsJsonObject(), "namenm", q.get("name"))) continue;
                    JsonObject artist = a.getAsJsonObject().deepCopy();
                    for (JsonElement al : db.getAsJsonArray("albums")) {
                        // the artist's album and its first song
                        if (al.getAsJsonObject().getAsJsonArray("artists").contains(artist.get("namecd")) && !artist.has("albumnm")) {
                            artist.add("albumnm", al.getAsJsonObject().get("titlenm"));
                            artist.add("songnm", al.getAsJsonObject().getAsJsonArray("songs").get(0).getAsJsonObject().get("songnm"));
                        }
                    }
                    found.add(artist);
                }
                break;
            case "/news": {
                JsonObject news = db.getAsJsonObject("news");
                JsonArray results = q.get("namecd") != null && news.has(q.get("namecd")) ? news.getAsJsonArray(q.get("namecd")) : new JsonArray();
                found.addAll(results);
                JsonObject wrapped = new JsonObject();
                wrapped.add("results", results);
                data = wrapped;
                break;
            }
            case "/song":
                for (JsonElement a : db.getAsJsonArray("albums")) {
                    JsonObject album = a.getAsJsonObject();
                    if (q.get("album") != null && !q.get("album").isEmpty() && !is(album, "titlenm", q.get("album"))) continue;
                    for (JsonElement s : album.getAsJsonArray("songs")) {
                        JsonObject song = s.getAsJsonObject();
                        if (!is(song, "songnm", q.get("title")) || !byArtist(db, song, q.get("artist"))) continue;
                        JsonObject r = new JsonObject();
                        for (String k : new String[]{"kcd", "titlenm", "releasedt", "ltdflg"}) r.add(k, album.get(k));
                        for (String k : new String[]{"songnm", "discno", "trackno", "comment"}) r.add(k, song.get(k));
                        found.add(r);
                    }
                }
                break;
            case "/songartist":
                for (JsonElement a : db.getAsJsonArray("albums")) {
                    JsonObject album = a.getAsJsonObject();
                    if (!is(album, "kcd", q.get("kcd"))) continue;
                    for (JsonElement s : album.getAsJsonArray("songs")) {
                        JsonObject song = s.getAsJsonObject();
                        if (!song.get("discno").getAsString().equals(q.get("discno")) || !song.get("trackno").getAsString().equals(q.get("trackno"))) continue;
                        for (JsonElement code : song.getAsJsonArray("artists")) {
                            JsonObject artist = artist(db, code.getAsString()), r = new JsonObject();
                            r.add("actnm", artist.get("actnm"));
                            r.add("namecd", artist.get("namecd"));
                            r.add("namenmd", artist.get("namenm"));
                            found.add(r);
                        }
                    }
                }
                break;
            default:
                Services.reply(exchange, 404, "text/plain", "no such call");
                return;
        }
        if (found.size() == 0) {
            Services.reply(exchange, 204, null, null);
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.add("data", data);
        Services.reply(exchange, 200, "application/json", GSON.toJson(reply));
    }

    private static boolean is(JsonObject o, String field, String value) {
        return value != null && o.has(field) && o.get(field).getAsString().equalsIgnoreCase(value.trim());
    }

    /** Whether one of the item's artists has the name; an empty name matches any. */
    private static boolean byArtist(JsonObject db, JsonObject item, String name) {
        if (name == null || name.trim().isEmpty()) return true;
        for (JsonElement code : item.getAsJsonArray("artists")) {
            if (is(artist(db, code.getAsString()), "namenm", name)) return true;
        }
        return false;
    }

    private static JsonObject artist(JsonObject db, String code) {
        for (JsonElement a : db.getAsJsonArray("artists")) {
            if (a.getAsJsonObject().get("namecd").getAsString().equals(code)) return a.getAsJsonObject();
        }
        return new JsonObject();
    }

    /** An album as the service gives it: its artists and each song's artists in full. */
    private static JsonObject expand(JsonObject db, JsonObject album) {
        JsonObject r = album.deepCopy();
        r.add("artists", artists(db, album.getAsJsonArray("artists")));
        JsonArray songs = new JsonArray();
        for (JsonElement s : album.getAsJsonArray("songs")) {
            JsonObject song = s.getAsJsonObject().deepCopy();
            song.add("kcd", album.get("kcd"));
            song.add("artist", artists(db, song.remove("artists").getAsJsonArray()));
            songs.add(song);
        }
        r.add("songs", songs);
        return r;
    }

    private static JsonArray artists(JsonObject db, JsonArray codes) {
        JsonArray list = new JsonArray();
        for (JsonElement code : codes) list.add(artist(db, code.getAsString()));
        return list;
    }
}
