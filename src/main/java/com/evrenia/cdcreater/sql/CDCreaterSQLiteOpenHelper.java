/*
 * Keeps a write list of tracks and a single name in a local SQLite file through Android's open
 * helper. Callers open the SQLiteDatabase and pass it to each method. The helper creates both
 * tables on first open, and drops and recreates them on a version change. Tracks are added one row
 * at a time, read back all together or found by path, and removed by id or all at once. The name
 * table stays at one row because it is cleared before each insert.
 */
package com.evrenia.cdcreater.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class CDCreaterSQLiteOpenHelper extends SQLiteOpenHelper {

	// データベースファイル名の定数フィールド
	static final String DB = "creater_write.sqlite";
	// バージョン情報の定数フィールド
	static final int DB_VERSION = 1;
	// テーブル作成用SQL文の定数フィールド
	static final String CREATE_TABLE1 = "create table creater_write_list ( _id integer primary key autoincrement, _album TEXT , _artist TEXT , _title TEXT , _data TEXT not null ,_duration integer not null);";
	static final String CREATE_TABLE2 = "create table creater_write_name ( _id integer primary key autoincrement, _name TEXT not null );";
	// テーブル削除用SQL文の定数フィールド
	static final String DROP_TABLE1 = "drop table creater_write_list;";
	static final String DROP_TABLE2 = "drop table creater_write_name;";

	// コンストラクタ
	public CDCreaterSQLiteOpenHelper(Context context) {
		//親クラスのコンストラクタの呼び出し
		super(context, DB, null, DB_VERSION);
	}

	// テーブルを作成するメソッド。
	public void onCreate(SQLiteDatabase db) {
		// テーブルを作成する。
		db.execSQL(CREATE_TABLE1);
		db.execSQL(CREATE_TABLE2);
	}

	// データベースをバージョンアップするメソッド。
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// テーブルを削除する。
		db.execSQL(DROP_TABLE1);
		// Dropping both tables before onCreate discards every stored track and the name, so
		// raising DB_VERSION wipes user data.
		db.execSQL(DROP_TABLE2);
		// メソッドを再度呼び出し、テーブルを新規に作成する。
		onCreate(db);
	}

	/**
	 * A null album, artist or title is left out of the values, so that column stays NULL; a null
	 * path breaks the not-null rule on _data and the insert fails.
	 */
	public void addTrack(SQLiteDatabase db, String album, String artist, String title, String path, int duration) {
		ContentValues values = new ContentValues();
		if(album != null){
			values.put("_album", album);
		}
		if(artist != null){
			values.put("_artist", artist);
		}
		if(title != null){
			values.put("_title", title);
		}
		values.put("_data", path);
		values.put("_duration", duration);
		// DB更新
		db.insert("creater_write_list", null, values);
	}

	public void removeTrack(SQLiteDatabase db,String _id) {
		// A null id removes every row of the list; otherwise only the row whose _id matches.
		if(_id == null){
			db.delete("creater_write_list", null,null);
		}else{
			// 削除対象を指定する。
			String where = "_id = ?";
			// DB更新
			db.delete("creater_write_list", where, new String[] {_id});
		}
	}

	public ArrayList<WriteListData> cursorWriteTrack(SQLiteDatabase db){
		/* SQL query(table, columns, selection, selectionArgs, groupBy, having, orderBy)
		@param table : テーブル名
		@param columns : 必要な列のString配列。nullの場合、全部の列を取得。
		@param selection : WHERE 句に相当する。nullの場合、行全部を返す。
		@param selectionArgs : 一文字列に置き換えられる。
		@param groupBy : GROUP BY 句に相当する。nullは値がグルーピングされない。
		@param having : HAVING句に相当する。
		@param sortOrder : ORDER BY 句に相当する。nullの時、デフォルトのソート順序。
		 */
		Cursor cursor = db.query("creater_write_list", null, null, null, null, null, null);
		// カーソルが取得できない場合
		if(cursor == null){
			// Only a null cursor gives null; an empty table gives an empty list, because getCount
			// is 0 and the loop never runs.
			return null;
		}
		// 最初の行に移動する。
		cursor.moveToFirst();

		ArrayList<WriteListData> dataArrayList = new ArrayList<WriteListData>();
		// 結果行数分の繰り返し処理をする。
		for(int i=0; i<cursor.getCount(); i++){
			WriteListData data = new WriteListData();
			// cursorからコンテンツ値を取得し、ArrayListに格納する。
			data.id = cursor.getString(0);
			// Indexes follow CREATE_TABLE1 column order: 0 _id, 1 _album, 2 _artist, 3 _title, 4
			// _data, 5 _duration.
			data.Album = cursor.getString(1);
			data.Artist = cursor.getString(2);
			data.Title = cursor.getString(3);
			data.Path = cursor.getString(4);
			data.Duration = cursor.getInt(5);

			dataArrayList.add(data);
			// 次の行へ移行する。
			cursor.moveToNext();
		}
		// 取得行のカーソルを閉じる。
		cursor.close();

		return dataArrayList;
	}

	public WriteListData isTrack(SQLiteDatabase db, String path){
		Cursor cursor = db.query("creater_write_list", null, "_data = ?", new String[] {path}, null, null, null);
		// 結果行がない場合
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null) cursor.close();
			return null;
		}
		// 最初の行に移動する。
		cursor.moveToFirst();
		// One holder is reused, so if two rows share the path, the loop overwrites it and the last
		// row read is returned.
		WriteListData data = new WriteListData();
		// 結果行数分の繰り返し処理をする。
		for(int i=0; i<cursor.getCount(); i++){
			// cursorからコンテンツ値を取得し、dataに格納する。
			data.id = cursor.getString(0);
			data.Album = cursor.getString(1);
			data.Artist = cursor.getString(2);
			data.Title = cursor.getString(3);
			data.Path = cursor.getString(4);
			data.Duration = cursor.getInt(5);

			// 次の行へ移行する。
			cursor.moveToNext();
		}
		// 取得行のカーソルを閉じる。
		cursor.close();

		return data;
	}

	/**
	 * Inner non-static class, so an instance needs an enclosing helper; Duration holds the integer
	 * _duration column as stored.
	 */
	public class WriteListData{
		public String id;
		public String Album;
		public String Artist;
		public String Title;
		public String Path;
		public int Duration;
	}

	public String getName(SQLiteDatabase db){
		Cursor cursor = db.query("creater_write_name", new String[] {"_name"}, null, null, null, null, null);
		// 結果行がない場合
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null) cursor.close();
			return null;
		}
		// 最初の行に移動する。
		cursor.moveToFirst();
		// With more than one row, each pass overwrites Name, so the last row read wins.
		String Name = null;
		// 結果行数分の繰り返し処理をする。
		for(int i=0; i<cursor.getCount(); i++){
			// cursorから名前を取得する。
			Name = cursor.getString(0);
			// 次の行へ移行する。
			cursor.moveToNext();
		}
		// 取得行のカーソルを閉じる。
		cursor.close();

		return Name;
	}

	public void setName(SQLiteDatabase db,String name) {
		// Clearing first keeps at most one name row; a null name breaks the not-null rule on
		// _name, so the insert fails and the table is left empty.
		removeName(db);
		// テーブルの更新データを設定する。
		ContentValues values = new ContentValues();
		values.put("_name", name);
		// DB更新
		db.insert("creater_write_name", null, values);
	}
	public void removeName(SQLiteDatabase db) {
		// 削除対象を指定する。
		String where = null;
		// DB更新
		db.delete("creater_write_name", where, null);
	}

}
