/*
 * Keeps one process-wide SQLite handle for a table that maps a file id to a lyrics id and a timing
 * value. initialize must run before any query, insert, delete or update, because each of them uses
 * the database it opens. close releases both the database and the helper. Each write runs in its
 * own transaction, and exceptions are printed rather than thrown to the caller.
 */
package com.evrenia.lyrics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LyricsDBManager {
	private SQLiteDatabase mydb;
	private DatabaseHelper hlpr;

	/**
	 * Created eagerly and handed out by getInstance. The private constructor leaves both handles
	 * null until initialize is called.
	 */
	private static LyricsDBManager mDBManager = new LyricsDBManager();
	
	public static LyricsDBManager getInstance() {

		return mDBManager;
	}

	private LyricsDBManager() {

	}

	public void initialize(Context context) {

		hlpr = new DatabaseHelper(context);
		mydb = hlpr.getWritableDatabase();
	}
	
	public boolean isOpen() {
		return mydb.isOpen();
	}

	public void close() {

		if (mydb != null) {

			mydb.close();
		}

		if (hlpr != null) {

			hlpr.close();
		}
	}
    
    /**
     * Returns the first row for fileId, or null when none matches. FILE_ID has no unique
     * constraint, so when several rows share it, SQLite decides which one comes first.
     */
    public LyricsInfoDto getLyricsInfoDto(String fileId) {
    	LyricsInfoDto obj = null;
        
    	Cursor c = mydb.rawQuery( "select FILE_ID,LYRICS_ID ,LYRICS_TIMING from LYRICS_TBL "
				+ "where FILE_ID = ? ; ", 
    			new String[] {fileId});
    	if(c.moveToFirst()) {
    		obj = new LyricsInfoDto();
    		obj.setFileId(String.valueOf(c.getString(c.getColumnIndex("FILE_ID"))));
    		obj.setLyricsId((c.getString(c.getColumnIndex("LYRICS_ID"))));
    		obj.setLyricsTiming(c.getInt(c.getColumnIndex("LYRICS_TIMING")));
    	}
    	c.close();
        return obj;
    }

    public void addLyricsInfo(LyricsInfoDto obj) {

    	// An exception skips setTransactionSuccessful, so endTransaction rolls the insert back.
    	// The caller is not told the outcome either way.
    	mydb.beginTransaction();
    	
    	try {
    		ContentValues values = new ContentValues();
    		values.put("LYRICS_ID", obj.getLyricsId());
    		values.put("LYRICS_TIMING", obj.getLyricsTiming());
    		values.put("FILE_ID", obj.getFileId());
	        mydb.insert("LYRICS_TBL", null, values);
	        
    		mydb.setTransactionSuccessful();

    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
            mydb.endTransaction();
    	}
    	
    }

	public void delLyrics(String fileId) {

		mydb.beginTransaction();

		try {
			mydb.delete("LYRICS_TBL", "FILE_ID = ?", new String[] { fileId });

			mydb.setTransactionSuccessful();

		} catch (Exception e) {

			e.printStackTrace();

		} finally {
			mydb.endTransaction();
		}
	}

    /**
     * Updates every row that has the DTO's file id. Returns false and leaves the transaction
     * unmarked when no row matches or an exception occurs. For example, an unknown file id gives
     * lineNum 0 and result false.
     */
    public boolean updateLyrics(LyricsInfoDto lyricsInfoDto) {
		boolean result = true;
        
    	mydb.beginTransaction();
    	
    	try {
			ContentValues values = new ContentValues();
			values.put("LYRICS_ID", lyricsInfoDto.getLyricsId());
			values.put("LYRICS_TIMING", lyricsInfoDto.getLyricsTiming());

			int lineNum = mydb.update("LYRICS_TBL", values, "FILE_ID = ?"
					, new String[] { lyricsInfoDto.getFileId() });

			if (lineNum > 0) {
				mydb.setTransactionSuccessful();
			} else {
				result = false;
			}

		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			mydb.endTransaction();
		}

		return result;
    	
    }
	
	/**
	 * Creates LYRICS_TBL the first time the database is opened. All three columns are NOT NULL, so
	 * a DTO with a null lyrics id or file id cannot be stored.
	 */
	class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABESE_NAME = "CDRecoLyrics.db";
		private static final int DATABESE_VERSION = 1;
		private static final String CREATE_TABLE_LYRICS =
                "create table LYRICS_TBL (LYRICS_ID text not null , " +
        		"FILE_ID text not null , " +
        		"LYRICS_TIMING integer not null " +
        		");";

		public DatabaseHelper(Context context) {
			super(context, DATABESE_NAME, null, DATABESE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_LYRICS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db,
				int oldVersion, int newVersion) {
		}

	}

}
