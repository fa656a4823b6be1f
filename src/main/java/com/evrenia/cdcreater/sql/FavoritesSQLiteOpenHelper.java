package com.evrenia.cdcreater.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * A favorites entry is one row in favorites_name_list plus one row per path in
 * favorites_write_list. Each path row points at its entry through _favorites_id, which holds the
 * name row's _id.
 */
public class FavoritesSQLiteOpenHelper extends SQLiteOpenHelper {

	// データベースファイル名の定数フィールド
	static final String DB = "favorites.sqlite";
	// バージョン情報の定数フィールド
	static final int DB_VERSION = 1;
	// テーブル作成用SQL文の定数フィールド
	static final String CREATE_TABLE1 = "create table favorites_name_list ( _id integer primary key autoincrement, _favorites_name TEXT not null , _favorites_time integer not null);";
	/**
	 * _favorites_id is not declared as a foreign key, so only the methods in this class keep it
	 * matching favorites_name_list._id.
	 */
	static final String CREATE_TABLE2 = "create table favorites_write_list ( _id integer primary key autoincrement, _favorites_id integer not null , _path TEXT not null );";
	// テーブル削除用SQL文の定数フィールド
	static final String DROP_TABLE1 = "drop table favorites_name_list;";
	static final String DROP_TABLE2 = "drop table favorites_write_list;";

	// コンストラクタ
	public FavoritesSQLiteOpenHelper(Context context) {
		// 親クラスのコンストラクタの呼び出し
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
		// Any version change drops both tables and recreates them, so all favorites are lost.
		db.execSQL(DROP_TABLE2);
		// メソッドを再度呼び出し、テーブルを新規に作成する。
		onCreate(db);
	}

	public void addFavorites(SQLiteDatabase db, String name, ArrayList<String> _path) {
		// テーブルの更新データを設定する。
		ContentValues values = new ContentValues();
		values.put("_favorites_name", name);
		// Milliseconds since the epoch. cursorFavoritesName(db) sorts on this value, so the newest
		// entry comes last.
		values.put("_favorites_time", System.currentTimeMillis());
		// DB更新
		db.insert("favorites_name_list", null, values);

		// The new _id is found again by name. If the name already exists, the paths attach to
		// whichever matching row comes first.
		Cursor cursor = db.query("favorites_name_list", null, "_favorites_name = ?", new String[] {name}, null, null, null);
		// Cursor取得できたか、確認する。
		if(cursor != null){
			cursor.getCount();
		}
		// 最初の行に移動する。
		cursor.moveToFirst();
		// Column 0 is _id, following the column order in CREATE_TABLE1.
		int favoritesId = cursor.getInt(0);
		// DBカーソルを閉じる。
		cursor.close();

		// Adds one row per path, in list order. An empty list stores only the name.
		for(int i=0;i<_path.size();i++){
			// テーブルの更新データを設定する。
			values = new ContentValues();
			values.put("_favorites_id", favoritesId);
			values.put("_path", _path.get(i));
			// DB更新
			db.insert("favorites_write_list", null, values);
		}
	}

	/**
	 * Deletes the name row first, then every path row that points at it.
	 */
	public void removeFavorites(SQLiteDatabase db, int id) {
		// 削除対象を指定する。
		String where = "_id = '" + id + "'";
		// DB更新
		db.delete("favorites_name_list", where, null);

		// 削除対象を指定する。
		where = "_favorites_id = '" + id + "'";
		// DB更新
		db.delete("favorites_write_list", where, null);
	}

	/**
	 * Renaming also refreshes the time, which moves the entry to the end of the time order.
	 */
	public void editFavorites(SQLiteDatabase db,int _id, String name){
		// テーブルの更新データを設定する。
		ContentValues values = new ContentValues();
		values.put("_favorites_name", name);
		values.put("_favorites_time", System.currentTimeMillis());
		// 更新対象を指定する。
		String where = "_id = '" + _id + "'";
		// DB更新
		db.update("favorites_name_list", values, where, null);


		// Looks up the new name to see whether another row already carries it.
		Cursor cursor = db.query("favorites_name_list", null, "_favorites_name = ?", new String[] {name}, null, null, null);
		// Cursor取得できたか、確認する。
		if(cursor != null){
			cursor.getCount();
		}
		// 最初の行に移動する。
		cursor.moveToFirst();
		int favoritesId = cursor.getInt(0);
		// DBカーソルを閉じる。
		cursor.close();

		// _idが同じ場合
		if(_id == favoritesId){
			return;
		}
		// テーブルの更新データを設定する。
		values = new ContentValues();
		// Another row with this name came first. The paths of _id are moved onto that row, while
		// the renamed row stays in favorites_name_list.
		values.put("_favorites_id", favoritesId);
		// 更新対象を指定する。
		where = "_favorites_id = '" + _id + "'";
		// DB更新
		db.update("favorites_write_list", values, where, null);
	}

	/**
	 * Holds the _id and _favorites_name of one favorites_name_list row.
	 */
	public class FavoritesDataHolder{
		public int id;
		public String name;
	}

	// favorites_nameが存在する場合
	public FavoritesDataHolder isFavoritesName(SQLiteDatabase db, String name){
		Cursor cursor = db.query("favorites_name_list", null, "_favorites_name = ?", new String[] {name}, null, null, null);
		// 結果行がない場合
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null){
				cursor.close();
			}
			return null;
		}
		// 最初の行に移動する。
		cursor.moveToFirst();
		// IDを取得する。
		FavoritesDataHolder favoritesData = new FavoritesDataHolder();
		// 結果行数分の繰り返し処理をする。
		for(int i=0; i<cursor.getCount(); i++){
			favoritesData.id = cursor.getInt(0);
			favoritesData.name = cursor.getString(1);
			cursor.moveToNext();
		}
		// 取得行のカーソルを閉じる。
		cursor.close();

		return favoritesData;
	}

	/**
	 * Returns null when no row has this id, because the loop never runs.
	 */
	public String cursorFavoritesName(SQLiteDatabase db, int id) {
		/* SQL query(table, columns, selection, selectionArgs, groupBy, having, orderBy)
		@param table : テーブル名
		@param columns : 必要な列のString配列。nullの場合、全部の列を取得。
		@param selection : WHERE 句に相当する。nullの場合、行全部を返す。
		@param selectionArgs : 一文字列に置き換えられる。
		@param groupBy : GROUP BY 句に相当する。nullは値がグルーピングされない。
		@param having : HAVING句に相当する。
		@param sortOrder : ORDER BY 句に相当する。nullの時、デフォルトのソート順序。
		 */
		Cursor cursor = db.query("favorites_name_list",new String[] {"_favorites_name"}, "_id = ?", new String[] {id + ""}, null, null, null);
		// カーソルが取得できない場合
		if(cursor == null){
			return null;
		}
		// 最初の行に移動する。
		cursor.moveToFirst();
		// 名前を取得する。
		String name = null;
		// 結果行数分の繰り返し処理をする。
		for(int i=0; i<cursor.getCount(); i++){
			name = cursor.getString(0);
			// 次の行へ移行する。
			cursor.moveToNext();
		}
		// 取得行のカーソルを閉じる。
		cursor.close();

		return name;
	}

	/**
	 * Entries come oldest first by _favorites_time. An empty table gives an empty list.
	 */
	public ArrayList<FavoritesDataHolder> cursorFavoritesName(SQLiteDatabase db){
		/* SQL query(table, columns, selection, selectionArgs, groupBy, having, orderBy)
		@param table : テーブル名
		@param columns : 必要な列のString配列。nullの場合、全部の列を取得。
		@param selection : WHERE 句に相当する。nullの場合、行全部を返す。
		@param selectionArgs : 一文字列に置き換えられる。
		@param groupBy : GROUP BY 句に相当する。nullは値がグルーピングされない。
		@param having : HAVING句に相当する。
		@param sortOrder : ORDER BY 句に相当する。nullの時、デフォルトのソート順序。
		 */
		Cursor cursor = db.query("favorites_name_list", null, null, null, null, null, "_favorites_time asc", null);
		// カーソルが取得できない場合
		if(cursor == null){
			return null;
		}
		// 最初の行に移動する。
		cursor.moveToFirst();

		ArrayList<FavoritesDataHolder> dataArrayList = new ArrayList<FavoritesDataHolder>();
		// 結果行数分の繰り返し処理をする。
		for(int i=0; i<cursor.getCount(); i++){
			FavoritesDataHolder data = new FavoritesDataHolder();
			// cursorからコンテンツ値を取得し、ArrayListに格納する。
			data.id = cursor.getInt(0);
			data.name = cursor.getString(1);

			dataArrayList.add(data);
			// 次の行へ移行する。
			cursor.moveToNext();
		}
		// 取得行のカーソルを閉じる。
		cursor.close();

		return dataArrayList;
	}

	/**
	 * Returns the paths of one entry. An id with no rows gives an empty list.
	 */
	public ArrayList<String> cursorPathList(SQLiteDatabase db, int _id) {
		/* SQL query(table, columns, selection, selectionArgs, groupBy, having, orderBy)
		@param table : テーブル名
		@param columns : 必要な列のString配列。nullの場合、全部の列を取得。
		@param selection : WHERE 句に相当する。nullの場合、行全部を返す。
		@param selectionArgs : 一文字列に置き換えられる。
		@param groupBy : GROUP BY 句に相当する。nullは値がグルーピングされない。
		@param having : HAVING句に相当する。
		@param sortOrder : ORDER BY 句に相当する。nullの時、デフォルトのソート順序。
		 */
		Cursor cursor = db.query("favorites_write_list", new String[] {"_path"}, "_favorites_id = ?", new String[] {_id + ""}, null, null, null, null);
		// カーソルが取得できない場合
		if(cursor == null){
			return null;
		}
		// 最初の行に移動する。
		cursor.moveToFirst();

		ArrayList<String> dataArrayList = new ArrayList<String>();
		// 結果行数分の繰り返し処理をする。
		for(int i=0; i<cursor.getCount(); i++){
			dataArrayList.add(cursor.getString(0));
			// 次の行へ移行する。
			cursor.moveToNext();
		}
		// 取得行のカーソルを閉じる。
		cursor.close();

		return dataArrayList;
	}

}
