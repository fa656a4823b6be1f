/*
 * Keeps every row in one files table of an SQLite database and answers each uri through target(),
 * which maps it to the files table or one of the audio, images, albums and artists views, plus an
 * optional row id; writes always go to the files table, narrowed to a view by inView() and to one
 * row by withId().
 */
package jp.wellavio.cdreco.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * The stand-in device's media store (content://media): the files of the shared storage with the
 * tags its scanner read, and the audio, albums, artists and images views of them, as a phone's
 * media provider answers them. Album and artist ids come from their names, not from file rows.
 * Deleting a music or picture row deletes its file, as on a phone. scan() is the media scanner's
 * work: it reads a file's tags into its row, or drops the row of a file that is gone.
 */
public class DeviceMediaStore extends ContentProvider {
    private static final int TYPE_FILE = 0, TYPE_IMAGE = 1, TYPE_AUDIO = 2;
    private static DeviceMediaStore sInstance;
    private SQLiteDatabase mDb;

    /** The device's shared storage (what a phone shows as /sdcard). */
    public static File root() {
        return Environment.getExternalStorageDirectory();
    }

    /** A file's MIME type by its extension, as a phone's media and documents providers give it (null if unknown). */
    static String mimeOf(File file) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(file.getName())).toLowerCase(Locale.ROOT);
        return ext.equals("flac") ? "audio/flac" : ext.equals("m4a") ? "audio/mp4" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static DeviceMediaStore get() {
        return sInstance;
    }

    @Override
    public boolean onCreate() {
        sInstance = this;
        // The database lives only in memory, so each new provider starts with an empty store; a
        // phone's media store keeps its rows across restarts.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " relative_path TEXT, bucket_display_name TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER DEFAULT 0,"
                + " title TEXT, artist TEXT, album TEXT, album_artist TEXT, composer TEXT, genre TEXT, track INTEGER,"
                + " year INTEGER, duration INTEGER, bitrate INTEGER, album_id INTEGER, artist_id INTEGER, album_art TEXT,"
                + " is_music INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER,"
                + " width INTEGER, height INTEGER)");
        // The album_key, artist_key and title_key columns hold the plain names here, whereas on a
        // phone they hold the collation keys the media store makes from the names.
        mDb.execSQL("CREATE VIEW audio AS SELECT *, album AS album_key, artist AS artist_key, title AS title_key FROM files WHERE media_type=2");
        mDb.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type=1");
        mDb.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album AS album_key,"
                + " COALESCE(MAX(album_artist), MIN(artist)) AS artist, MIN(artist_id) AS artist_id, COUNT(*) AS numsongs,"
                + " MIN(year) AS minyear, MAX(year) AS maxyear, MAX(album_art) AS album_art"
                + " FROM files WHERE media_type=2 AND is_music=1 GROUP BY album_id");
        mDb.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist AS artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM files WHERE media_type=2 AND is_music=1 GROUP BY artist_id");
        return true;
    }

    /** The view a uri names (content://media/VOLUME/KIND/TABLE[/ID]), and its row id or -1. */
    private static String[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        String kind = s.size() > 1 ? s.get(1) : "";
        String table = s.size() > 2 ? s.get(2) : "";
        String id = null;
        if (kind.equals("file")) {
            table = "files";
            id = s.size() > 2 ? s.get(2) : null;
        } else if (kind.equals("images") && table.equals("media")) {
            table = "images";
            id = s.size() > 3 ? s.get(3) : null;
        } else if (kind.equals("audio") && (table.equals("media") || table.equals("albums") || table.equals("artists") || table.equals("albumart"))) {
            if (table.equals("media")) table = "audio";
            id = s.size() > 3 ? s.get(3) : null;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return new String[]{table, id};
    }

    private static String withId(String selection, String id) {
        if (id == null) return selection;
        String byId = "_id=" + Long.parseLong(id);
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t[0]);
        return qb.query(mDb, projection, withId(selection, t[1]), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        String[] t = target(uri);
        // A uri without a row id gets null here, whereas a phone's media provider answers a
        // collection uri with a directory type such as vnd.android.cursor.dir/audio.
        if (t[1] == null) return null;
        try (Cursor c = mDb.query("files", new String[]{"mime_type"}, "_id=?", new String[]{t[1]}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = target(uri)[0];
        ContentValues v = new ContentValues(values);
        String data = v.getAsString("_data");
        if (data == null) {
            String folder = v.containsKey("relative_path") ? v.getAsString("relative_path")
                    : table.equals("images") ? Environment.DIRECTORY_PICTURES : table.equals("audio") ? Environment.DIRECTORY_MUSIC : "";
            String name = v.containsKey("_display_name") ? v.getAsString("_display_name") : String.valueOf(System.currentTimeMillis());
            data = new File(new File(root(), folder), name).getAbsolutePath();
            v.put("_data", data);
        }
        v.put("media_type", table.equals("images") ? TYPE_IMAGE : table.equals("audio") ? TYPE_AUDIO : typeOf(data));
        describe(v, new File(data));
        long id = mDb.insertOrThrow("files", null, v);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        if (!t[0].equals("audio") && !t[0].equals("images") && !t[0].equals("files")) return 0;
        ContentValues v = new ContentValues(values);
        if (v.containsKey("album") || v.containsKey("artist")) {
            // the ids follow the names
            int n = 0;
            try (Cursor c = query(uri, new String[]{"_id", "_data", "album", "artist"}, selection, selectionArgs, null)) {
                while (c.moveToNext()) {
                    ContentValues one = new ContentValues(v);
                    String album = one.containsKey("album") ? one.getAsString("album") : c.getString(2);
                    String artist = one.containsKey("artist") ? one.getAsString("artist") : c.getString(3);
                    one.put("album_id", albumId(album, new File(c.getString(1)).getParent()));
                    one.put("artist_id", nameId(artist));
                    n += mDb.update("files", one, "_id=?", new String[]{c.getString(0)});
                }
            }
            return n;
        }
        return mDb.update("files", v, withId(inView(t[0], selection), t[1]), selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        if (!t[0].equals("audio") && !t[0].equals("images") && !t[0].equals("files")) return 0;
        String where = withId(inView(t[0], selection), t[1]);
        try (Cursor c = mDb.query("files", new String[]{"_data", "media_type"}, where, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getInt(1) != TYPE_FILE && c.getString(0) != null) new File(c.getString(0)).delete();
            }
        }
        return mDb.delete("files", where, selectionArgs);
    }

    private static String inView(String table, String selection) {
        String type = table.equals("audio") ? "media_type=2" : table.equals("images") ? "media_type=1" : null;
        if (type == null) return selection;
        return selection == null || selection.isEmpty() ? type : type + " AND (" + selection + ")";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] t = target(uri);
        String path = null;
        if (t[1] != null) {
            String sql = t[0].equals("albumart") ? "SELECT album_art FROM albums WHERE _id=?" : "SELECT _data FROM files WHERE _id=?";
            try (Cursor c = mDb.rawQuery(sql, new String[]{t[1]})) {
                if (c.moveToFirst()) path = c.getString(0);
            }
        }
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The media scanner's work on one path: a file that is there gets its row (made or refreshed)
     * with the tags it holds; a file that is gone loses its row. Returns the row's uri, or null.
     */
    public synchronized Uri scan(String path) {
        File file = new File(path);
        String[] args = {file.getAbsolutePath()};
        if (!file.isFile()) {
            mDb.delete("files", "_data=?", args);
            return null;
        }
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        int type = typeOf(file.getName());
        v.put("media_type", type);
        describe(v, file);
        if (type == TYPE_AUDIO) DeviceTags.read(file, v);
        String album = v.getAsString("album");
        if (album != null) {
            v.put("album_id", albumId(album, file.getParent()));
            v.put("artist_id", nameId(v.getAsString("artist")));
            byte[] art = DeviceTags.artwork(file);
            if (art != null) v.put("album_art", saveArt(v.getAsLong("album_id"), art));
        }
        long id;
        try (Cursor c = mDb.query("files", new String[]{"_id"}, "_data=?", args, null, null, null)) {
            id = c.moveToFirst() ? c.getLong(0) : -1;
        }
        if (id >= 0) {
            mDb.update("files", v, "_id=?", new String[]{String.valueOf(id)});
        } else {
            v.put("date_added", file.lastModified() / 1000);
            id = mDb.insertOrThrow("files", null, v);
        }
        String kind = type == TYPE_AUDIO ? "audio/media" : type == TYPE_IMAGE ? "images/media" : "file";
        return Uri.parse("content://media/external/" + kind + "/" + id);
    }

    /** The names, folder, size and type of a file, where the row does not give them. */
    private static void describe(ContentValues v, File file) {
        if (!v.containsKey("_display_name")) v.put("_display_name", file.getName());
        String rootPath = root().getAbsolutePath() + "/";
        String parent = file.getParent() + "/";
        if (!v.containsKey("relative_path") && parent.startsWith(rootPath)) v.put("relative_path", parent.substring(rootPath.length()));
        v.put("bucket_display_name", file.getParentFile() == null ? "" : file.getParentFile().getName());
        if (file.exists()) {
            v.put("_size", file.length());
            v.put("date_modified", file.lastModified() / 1000);
        }
        if (!v.containsKey("mime_type")) v.put("mime_type", mimeOf(file));
        if (!v.containsKey("title") && v.getAsInteger("media_type") != TYPE_FILE) {
            String name = file.getName();
            v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
    }

    private static int typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (String ext : new String[]{".flac", ".m4a", ".mp3", ".wav", ".ogg", ".aac", ".wma"}) {
            if (n.endsWith(ext)) return TYPE_AUDIO;
        }
        for (String ext : new String[]{".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"}) {
            if (n.endsWith(ext)) return TYPE_IMAGE;
        }
        return TYPE_FILE;
    }

    /** An album is one name in one folder (of the shared storage). */
    private static long albumId(String album, String folder) {
        String rootPath = root().getAbsolutePath();
        if (folder != null && folder.startsWith(rootPath)) folder = folder.substring(rootPath.length());
        return nameId((album == null ? "" : album) + "\n" + folder);
    }

    private static long nameId(String name) {
        return ((name == null ? "" : name).hashCode() & 0x7fffffffL) + 100000;
    }

    /** Keeps an album's picture where a phone's media store keeps album art. */
    private static String saveArt(long albumId, byte[] art) {
        File dir = new File(root(), "Android/data/com.android.providers.media/albumthumbs");
        dir.mkdirs();
        File file = new File(dir, String.valueOf(albumId));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(art);
            return file.getAbsolutePath();
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
