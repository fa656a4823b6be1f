/*
 * Opens the app's SQLite database and creates its one table of per-track records. SQLiteOpenHelper
 * runs onCreate when the file is first made, and onUpgrade when DB_VERSION is raised above the
 * stored version.
 */
package com.evrenia.explanation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "iine_db";
    public static final int DB_VERSION = 1;
    public static final String TAG = "DBOpenHelper";

    public Context mContext;

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate version: " + db.getVersion());

        // Column names and their order match Iine.COL, which Iine's ContentValues constructor
        // reads by index.
        db.execSQL("CREATE TABLE IF NOT EXISTS iine (kind integer, trackTitle text, trackAlbum text, trackAlbumArtist text, trackArtist text, trackNo integer, trackDiscNo integer, pushCount integer, lastDatetime integer,sendFlg integer, kcd text, namecd text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade version: " + db.getVersion());
        Log.d(TAG, "onUpgrade oldVersion: " + oldVersion);
        Log.d(TAG, "onUpgrade newVersion: " + newVersion);
    }
}
