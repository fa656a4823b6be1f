/*
 * Exposes app settings and a playlist backup to other apps through a read-only content provider,
 * and serves only callers whose signing certificate matches a static whitelist. query first takes
 * the calling package and checks it against the whitelist under its own name and under its name
 * plus ".org". It then picks the data by the first path segment: setting returns all preferences
 * as a cursor, and playlist returns a one-row key/value cursor holding the generated backup. The
 * whitelist is built once, on first use, inside a synchronized method, and every other provider
 * operation throws UnsupportedOperationException.
 */
package com.evrenia.cdreco;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.evrenia.backuprestore.backup.metadata.SearchingCardGenerator;

public class SettingProvider extends ContentProvider {

    private static final String TAG = SettingProvider.class.getSimpleName();

    public interface Playlist {
        String PATH = "playlist";
        Uri CONTENT_URI = Uri.parse("content://" + SettingProvider.AUTHORITY + "/" + PATH);
    }

    public static final String AUTHORITY = "jp.wellavio.cdreco.contentprovider";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jp.iodata.contenttype";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.jp.iodata.contenttype";

    // パートナーアプリの証明書ホワイトリスト
    private static PkgCertWhitelists sWhitelists = null;

    public interface Setting {
        String PATH = "setting";
        Uri CONTENT_URI = Uri.parse("content://" + SettingProvider.AUTHORITY + "/" + PATH);
    }

    private MyPreferences mPrefs;
    private SearchingCardGenerator mSearchCardGenerator;

    /**
     * Each entry maps a package name to its expected certificate fingerprint; add rejects values
     * that are not 64 hex characters after spaces are removed.
     */
    private static void buildWhitelists(Context context)
    {
        sWhitelists = new PkgCertWhitelists();

        sWhitelists.add("jp.wellavio.cdrecomusic", "1562BCA6E20452EFE9C839BDFB94F33129EC3B7554507D4D50FE5F876F069FE5");
        sWhitelists.add("jp.wellavio.cdrecomusic.org", "DAE60524FB04D0E5FAE19B716C4A2859A39C5C2E97C8A4410BB7E74310F3B678");
    }

    /**
     * Synchronized so that concurrent calls build the whitelist only once; suffix is appended to
     * the caller package to form the lookup key.
     */
    private static synchronized boolean checkPartner(Context context, String callerPkg, String suffix)
    {
        if(sWhitelists == null) {
            buildWhitelists(context);
        }
        return sWhitelists.test(context, callerPkg, suffix);
    }

    private String getCallingPackage(Context con)
    {
        // Package of the app making the current call, as reported by ContentProvider.
        String cpkg = super.getCallingPackage();
	    Log.i(TAG, "call pkg=" + cpkg);

	    return cpkg;
    }

    private Cursor getSettingPreference(){
        return mPrefs.getAllPreferenceDataToCursor();
    }

    private Cursor getPlaylistData() {
        MatrixCursor cursor = new MatrixCursor(new String[] { "key", "value" });
        try {
            // If generating the backup throws, the error is printed and the cursor is returned
            // with no rows.
            cursor.addRow(new String[] { "playlist", mSearchCardGenerator.generateSearchingCardBackup()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        mPrefs = new MyPreferences(getContext());
        mSearchCardGenerator = new SearchingCardGenerator(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        String callerPkg = getCallingPackage(getContext());

        // The caller passes if its certificate matches the entry under its own package name or
        // under that name followed by .org. This check runs before the URI is examined, so a
        // non-partner gets SecurityException even for an unknown path.
        if(!checkPartner(getContext(), callerPkg, "") && !checkPartner(getContext(), callerPkg, ".org")){
            throw new SecurityException("The use source app is not a partner app.");
        }

        // A URI with no path segment cannot be routed to either data set.
        if(uri == null || uri.getPathSegments() == null || uri.getPathSegments().isEmpty()) {
            throw new UnsupportedOperationException();
        }

        if(Setting.PATH.equals(uri.getPathSegments().get(0))) {
            return getSettingPreference();
        } else if (Playlist.PATH.equals(uri.getPathSegments().get(0))) {
            return getPlaylistData();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }
}
