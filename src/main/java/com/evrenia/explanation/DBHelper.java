package com.evrenia.explanation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * An open, writable connection to the "iine" database (DBOpenHelper); cleanup closes it.
 */
public class DBHelper {
    public final SQLiteDatabase db;
    private final DBOpenHelper mOpenHelper;

    public DBHelper(Context context) {
        mOpenHelper = new DBOpenHelper(context);
        db = mOpenHelper.getWritableDatabase();
    }

    public void cleanup() {
        if (db.isOpen()) {
            db.close();
        }
        mOpenHelper.close();
    }
}
