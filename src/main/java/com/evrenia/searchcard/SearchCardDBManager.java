/*
 * Stores search cards and the songs attached to each in a local SQLite database through the inner
 * DatabaseHelper. searching_card holds one row per card (id, name, date, order), and song_card
 * holds song rows linked to a card by cardID and ordered by _order. Most public methods open their
 * own database from the helper, do their work and close it before returning, so calls share no
 * open connection. Multi-step writes run in a transaction, and most methods catch exceptions,
 * print them and return a default (-1, false, 0 or the list built so far) instead of throwing.
 */
package com.evrenia.searchcard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.network.NasContentsDB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 検索カードデータ用のDB
 */
public class SearchCardDBManager {

	/**
	 * Thirteen placeholders, one per song_card column in table order; placeholder 1 (_id) is never
	 * bound, so it stays NULL and SQLite assigns the row id.
	 */
	private static final String SONGCARD_INSERT = "INSERT INTO song_card VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
	private Context mContext;
	private DatabaseHelper databaseHelper;

	// 検索カードテーブルのカラムIndex
	private static final int CARD_ID_INDEX = 2;
	/**
	 * These are 1-based bind positions matching the song_card column order from cardID (2) to
	 * reserve3 (13); code reading a Cursor, which is 0-based, subtracts 1 from each.
	 */
	private static final int SOURCE_TYPE_INDEX = 3;
	private static final int CARD_TYPE_INDEX = 4;
	private static final int NAME_INDEX = 5;
	private static final int ORDER_INDEX = 6;
	private static final int DATE_INDEX = 7;
	private static final int TITLE_INDEX = 8;
	private static final int ALBUM_INDEX = 9;
	private static final int ARTIST_INDEX = 10;
	private static final int RESERVE1_INDEX = 11;
	private static final int RESERVE2_INDEX = 12;
	private static final int RESERVE3_INDEX = 13;

	public SearchCardDBManager(Context context) {
		mContext = context;
		databaseHelper = new DatabaseHelper(mContext);
	}

	/**
	 * Closes a cursor if present and swallows any error from closing, so callers can use it in
	 * cleanup paths.
	 */
	private void closeCursor(Cursor cursor) {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * 検索カードデータを追加
	 * 
	 * @param list
	 * @param startingOrderIndex 登録開始の順番
	 */
	public void addListSongCard(ArrayList<SongCard> list, int startingOrderIndex) {
		// Renumbers each card's order in list order starting at startingOrderIndex (start 4 gives
		// 4, 5, 6), changing the caller's objects, and inserts them all in one transaction, so a
		// failure part-way prints the error and commits none of them.
		SQLiteDatabase myDataBase = databaseHelper.getWritableDatabase();
		try {
			myDataBase.beginTransaction();
			int index = startingOrderIndex;
			for (SongCard songCard : list) {
				songCard.setOrder(index);
				index++;
				SQLiteStatement insertCompiledSql = myDataBase.compileStatement(SONGCARD_INSERT);
				insertCompiledSql.bindString(CARD_ID_INDEX,String.valueOf(songCard.getCardId()));
				insertCompiledSql.bindString(SOURCE_TYPE_INDEX, songCard.getSourceType());
				insertCompiledSql.bindString(CARD_TYPE_INDEX,String.valueOf(songCard.getCardType()));
				insertCompiledSql.bindString(NAME_INDEX, songCard.getName());
				insertCompiledSql.bindLong(ORDER_INDEX, songCard.getOrder());
				
				// A null date is stored as an empty string because bindString rejects null.
				String date = songCard.getDate() != null?songCard.getDate(): "";
				insertCompiledSql.bindString(DATE_INDEX, date);
				
				insertCompiledSql.bindString(TITLE_INDEX, songCard.getTitle());
				insertCompiledSql.bindString(ALBUM_INDEX, songCard.getAlbum());
				insertCompiledSql.bindString(ARTIST_INDEX, songCard.getArtist());
				
				//プレースホルダーのまま放置されるので一応初期化しておく
				insertCompiledSql.bindString(RESERVE1_INDEX, "");//Reserve 1
				insertCompiledSql.bindString(RESERVE2_INDEX, "");//Reserve 2
				insertCompiledSql.bindString(RESERVE3_INDEX, "");//Reserve 3

				insertCompiledSql.executeInsert();
			}
			myDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Without setTransactionSuccessful having run, this rolls back every insert done
			// above.
			myDataBase.endTransaction();
			
			if (myDataBase != null) {
				myDataBase.close();
				myDataBase = null;
			}
		}
	}

	/**
	 * 
	 * @param list
	 * @param startingOrderIndex　開始の順番
	 * @param searchCardType
	 * @param searchCardId
	 * @param endOrderIndex 終了の順番
	 * @return 登録終了ならtrue
	 */
	public boolean addListTrackDataToSearchCard(ArrayList<TrackData> list, int startingOrderIndex, int searchCardType, int searchCardId, int endOrderIndex) {
		// Inserts at most endOrderIndex - startingOrderIndex rows, with orders from
		// startingOrderIndex up to endOrderIndex - 1. Returns true when the range is already full
		// on entry or the list held more tracks than fit, and false when the tracks ran out first
		// or an error occurred.
		SQLiteDatabase myDataBase = databaseHelper.getWritableDatabase();
		boolean isAlreadyEndOfData = false;
		// An empty or inverted range has nothing to insert, so the end is reported as reached.
		if(startingOrderIndex >= endOrderIndex){
			myDataBase.close();
			return true;
		}
		
		try {
			myDataBase.beginTransaction();
			int index = startingOrderIndex;
			for (TrackData trackData : list) {
				String title = trackData.Title;
				// The card's name comes from the field the card type selects: 1 uses the album, 2
				// the artist, any other value the title.
				if (searchCardType == 1) {
					title = trackData.Album;
				} else if (searchCardType == 2) {
					title = trackData.Artist;
				}
				SongCard songCard = new SongCard(searchCardId,
									trackData.sources.toString(),
									searchCardType, 
									title, 
									trackData.Title,
									trackData.Album,
									trackData.Artist);
				songCard.setOrder(index);
				index++;
				// Example: start 3, end 5 and four tracks; orders 3 and 4 are inserted, then the
				// third track pushes index to 6, which is above 5, so the loop ends and true is
				// returned.
				if(index <= endOrderIndex){
					SQLiteStatement insertCompiledSql = myDataBase.compileStatement(SONGCARD_INSERT);
					insertCompiledSql.bindString(CARD_ID_INDEX,String.valueOf(songCard.getCardId()));
					insertCompiledSql.bindString(SOURCE_TYPE_INDEX, songCard.getSourceType());
					insertCompiledSql.bindString(CARD_TYPE_INDEX,String.valueOf(songCard.getCardType()));
					insertCompiledSql.bindString(NAME_INDEX, songCard.getName());
					insertCompiledSql.bindLong(ORDER_INDEX, songCard.getOrder());
					String date = songCard.getDate() != null?songCard.getDate(): "";
					insertCompiledSql.bindString(DATE_INDEX, date);
					insertCompiledSql.bindString(TITLE_INDEX, songCard.getTitle());
					insertCompiledSql.bindString(ALBUM_INDEX, songCard.getAlbum());
					insertCompiledSql.bindString(ARTIST_INDEX, songCard.getArtist());
					
					//プレースホルダーのまま放置されるので一応初期化しておく
					insertCompiledSql.bindString(RESERVE1_INDEX, "");//Reserve 1
					insertCompiledSql.bindString(RESERVE2_INDEX, "");//Reserve 2
					insertCompiledSql.bindString(RESERVE3_INDEX, "");//Reserve 3

					insertCompiledSql.executeInsert();
				}else{
					isAlreadyEndOfData = true;
					break;
				}
			}
			// Also reached after the break, so the rows inserted before it are committed.
			myDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			myDataBase.endTransaction();
			
			if (myDataBase != null) {
				myDataBase.close();
				myDataBase = null;
			}
		}
		return isAlreadyEndOfData;
	}

	public void deleteSongCard(String cardId, List<String> idList) {
		SQLiteDatabase myDataBase = databaseHelper.getWritableDatabase();
		try {
			// 先頭はカードID、以降は削除対象の曲ID
			String[] args = new String[idList.size() + 1];
			args[0] = cardId;
			// Builds one placeholder per song id; for idList ["7", "9"] the clause becomes cardID
			// = ? AND _id IN (?, ?) with args [cardId, "7", "9"].
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < idList.size(); i++) {
				args[i + 1] = idList.get(i);
				if (i != 0) {
					sb.append(", ");
				}
				sb.append("?");
			}
			String deleteStatement = "cardID = ? AND _id IN ("+sb.toString()+")";
			myDataBase.delete("song_card", deleteStatement, args);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myDataBase != null) {
				myDataBase.close();
			}
		}
	}

	/**
	 * Removes every song row of one card but leaves the card row in searching_card.
	 */
	public void deleteAllSongCardBySearchCardId(int searchCardId) {
		SQLiteDatabase myDataBase = databaseHelper.getWritableDatabase();
		try {
			myDataBase.delete("song_card",
					"cardID = ?", 
					new String[] { String.valueOf(searchCardId) });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myDataBase != null) {
				myDataBase.close();
			}
		}
	}

	/**
	 * Counts rows by fetching all of them and taking the cursor size, giving 0 for an empty table.
	 */
	public int getCountFromTable(String tableName) {
		String countQuery = "SELECT  * FROM " + tableName;
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		int count = 0;
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				count = cursor.getCount();
			}
			cursor.close();
		}
		return count;
	}

	public int getCountbyId(String tableName, int id) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		int count = 0;
		// Returns the number of song rows of one card by reading the single COUNT column; only the
		// id is bound, the table name is concatenated into the text.
		String query = "SELECT COUNT (*) FROM " + tableName + " WHERE "+ "cardID"+"=?";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(id) });
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		db.close();
		return count;
	}
	
	/**
	 * 該当する検索カードテーブルのMax Orderを取得
	 */
	public long getMaxOrder(int cardId) {
		// Scans every order of the card and keeps the largest, so 0 is returned when the card has
		// no songs or on error; an order beyond the int range is cut down by the cast.
		int order = 0;
		SQLiteDatabase mDb = databaseHelper.getWritableDatabase();
		try {
			String query = "select _order from song_card where cardID = ? ORDER BY CAST(_order AS INTEGER)";
			Cursor cursor = mDb.rawQuery(query, new String[] { String.valueOf(cardId) });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				long newCursorMax = cursor.getLong(0);
				if (newCursorMax > order) {
					order = (int) newCursorMax;
				}
				cursor.moveToNext();
			}
			closeCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mDb != null) {
				mDb.close();
			}
		}
		return (long)order;
	}
	
	/**
	 * 検索カードデータをクリア
	 */
	public void clearSearchCardData() {
		// Deletes every row from both tables, emptying all cards and their songs; errors are
		// ignored.
		SQLiteDatabase mDb = databaseHelper.getReadableDatabase();
		try {
			// clear DB data
			mDb.delete("searching_card", null, null);
			mDb.delete("song_card", null, null);
			mDb.close();
		} catch (Exception ex) {
		} finally {
			mDb.close();
		}
	}

	/**
	 * 該当する検索カードの検索カード曲リストを取得
	 * @param searchingCardId 検索カードID
	 * @return 検索カード曲リスト
	 */
	public ArrayList<SongCard> getListSongCardBySearchCardId(int searchingCardId) {

		ArrayList<SongCard> mTrackDataList = new ArrayList<SongCard>();
		SQLiteDatabase myDataBase = databaseHelper.getWritableDatabase();
		try {
			SongCard searchCard = null;
			mTrackDataList = new ArrayList<SongCard>();
			NasContentsDB mNasContents = new NasContentsDB(mContext);
			// _order is a TEXT column in song_card, so the CAST is needed for numeric order:
			// without it "10" would sort before "9".
			String query = "select * from song_card where cardID = ? ORDER BY CAST(_order AS INTEGER)";
			Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(searchingCardId) });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Cursor columns are 0-based, hence each 1-based bind index minus 1; column 0 is
				// the row _id.
				searchCard = new SongCard(cursor.getInt(0),cursor.getInt(CARD_ID_INDEX-1),cursor.getString(SOURCE_TYPE_INDEX-1),
						cursor.getInt(CARD_TYPE_INDEX-1),cursor.getString(NAME_INDEX-1),cursor.getLong(ORDER_INDEX-1),cursor.getString(DATE_INDEX-1),
						cursor.getString(TITLE_INDEX-1), cursor.getString(ALBUM_INDEX-1), cursor.getString(ARTIST_INDEX-1));
				// Looks the song up in the NAS contents; when it is not found, a TrackData built
				// from the stored title, album and artist and marked not available keeps the entry
				// in the list.
				TrackData trackData = mNasContents.getTrackBySongCard(null, searchCard);	
				if (trackData == null) {
					trackData = new TrackData();
					trackData.Title = searchCard.getTitle();
					trackData.Album = searchCard.getAlbum();
					trackData.Artist = searchCard.getArtist();
					trackData.IsAvailable = false;
					searchCard.setTrack(trackData);
				}else{
					searchCard.setTrack(trackData);
				}
				mTrackDataList.add(searchCard);
				cursor.moveToNext();
			}
			closeCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myDataBase != null) {
				myDataBase.close();
			}
		}
		// On an error part-way, the cards read so far are returned.
		return mTrackDataList;
	}

	/**
	 * 検索カードを追加
	 * @param card
	 * @return 追加した検索カードのID、失敗すれば -1
	 */
	public long addSearchingCard(SearchingCard card) {
		// Inserts only name and date, so _id comes from SQLite and _order stays NULL. Returns the
		// new row id, or -1 when the insert fails or throws.
		SQLiteDatabase myDataBase = databaseHelper.getWritableDatabase();
		long searchingCardId = -1;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("name",card.getName());
			// A missing or empty date is replaced with the current time in epoch milliseconds, as
			// text.
			String date = card.getDate() == null || card.getDate().isEmpty() ? String.valueOf(Calendar.getInstance().getTimeInMillis()) : card.getDate();
			initialValues.put("date",date);
			searchingCardId = myDataBase.insert("searching_card", null, initialValues);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myDataBase != null) {
				myDataBase.close();
			}
		}
		return searchingCardId;
	}

	/**
	 * Creates the schema at version 2 and upgrades older databases by adding _order to
	 * searching_card.
	 */
	class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABESE_NAME = "search_card.db";
		private static final int DATABESE_VERSION = 2;

		public DatabaseHelper(Context context) {
			super(context, DATABESE_NAME, null, DATABESE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// create table query
			String create_search_table = "CREATE TABLE searching_card"
									+ "(" +
									"_id INTEGER PRIMARY KEY, " +
				 					"name TEXT, " +
									"date TEXT, " +
									"_order INTERGER" +");";
			db.execSQL(create_search_table);
			// String.format gets no arguments and the text has no format specifiers, so the SQL
			// passes through unchanged; _order is TEXT here, which is why song queries cast it to
			// INTEGER.
			String create_song_table = String.format("CREATE TABLE " 
									+ "song_card"
									+ "(" +
									"_id INTEGER PRIMARY KEY, " +
 									"cardID INTEGER, " +
									"sourceType TEXT, " +
									"cardType INTEGER, " +
									"name TEXT, " +
									"_order TEXT, " +
									"date TEXT, " +
									"title TEXT, " +
									"album TEXT, " +
									"artist TEXT, " +
									"reserve1 TEXT, " +
									"reserve2 TEXT, " +
									"reserve3 TEXT" +
									");"
									);
			db.execSQL(create_song_table);
		}

		/**
		 * 現在upgradeでは1->2 にのみ対応
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// If the column already exists the ALTER fails and the error is swallowed, so the
			// upgrade does not stop the database from opening.
			try {
				String add_order_column =  "ALTER TABLE searching_card ADD COLUMN _order INTEGER";
				db.execSQL(add_order_column);
			} catch (Exception e) {
				
			}
		}
	}

	public boolean isSearchingCard(SearchingCard newCard) {
		// Reports whether any stored card has the same date text as newCard; the name is not
		// compared. A card without a date is compared against the current time in milliseconds.
		SQLiteDatabase myDataBase = databaseHelper.getReadableDatabase();
		boolean match = false;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("name", newCard.getName());
			String date = newCard.getDate() == null || newCard.getDate().isEmpty() ? String.valueOf(Calendar.getInstance().getTimeInMillis()) : newCard.getDate();
			
			Cursor cursor = myDataBase.rawQuery("select * from searching_card",null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Column 2 is date; the cursor moves on before the check, which does not change
				// the result because the break only stops the scan.
				String localDate = cursor.getString(2);
				cursor.moveToNext();
				if (localDate.equals(date)) {
					match = true;
					break;
				}
			}
			closeCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myDataBase != null) {
				myDataBase.close();
			}
		}
		return match;
	}
	
	/**
	 * 検索カードを削除
	 * @param searchCardId 削除したい検索カードID
	 */
	public void deleteSearchingCard(int searchCardId) {
		// Deletes the card and its song rows in one transaction, so both deletions are committed
		// or neither is.
		SQLiteDatabase mDb = databaseHelper.getWritableDatabase();
		try {
			mDb.beginTransaction();
			String idStr = String.valueOf(searchCardId);
			mDb.delete("searching_card",
						"_id = ?", 
						new String[] { idStr });
			
			//連動して検索カードデータ削除
			mDb.delete("song_card",
					"cardID = ?", 
					new String[] { idStr });
			
			mDb.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
			if (mDb != null) {
				mDb.close();
			}
		}
	}
	
	/**
	 * 複数検索カードを削除
	 * @param searchCardIds 削除したい検索カードID配列
	 */
	public void deleteMultiSearchingCards(String[] searchCardIds) {
		// One placeholder per id, so three ids give "?, ?, ?"; the same id array binds both DELETE
		// statements.
		String args = TextUtils.join(", ", Collections.nCopies(searchCardIds.length, "?"));
		SQLiteDatabase mDb = databaseHelper.getWritableDatabase();
		try { 
			mDb.beginTransaction();
			String delete_query =  String.format("DELETE FROM searching_card WHERE _id IN (%s);", args);
			mDb.execSQL(delete_query, searchCardIds);
			
			//連動して検索カードデータ削除
			delete_query =  String.format("DELETE FROM song_card WHERE cardID IN (%s);", args);
			mDb.execSQL(delete_query, searchCardIds);
			
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
			if (mDb != null) {
				mDb.close();
			}
		}
	}

	/**
	 * 検索カードの名前を更新
	 * @param updateCard 更新後の検索カードデータ
	 * @return 成功すれば true
	 */
	public boolean updateSearhCard(SearchingCard updateCard) {
		// Writes the name and date of the row whose _id matches, and commits and returns true only
		// when at least one row changed; a null date is written as NULL.
		SQLiteDatabase mDb = databaseHelper.getWritableDatabase();
		boolean success = false;
		try {
			mDb.beginTransaction();
			ContentValues values = new ContentValues();
			//Rowの内容を曲データインスタンスで更新する。
			values.put("name", updateCard.getName());
			values.put("date",updateCard.getDate());
			int count = mDb.update("searching_card", values,"_id = ?", new String[] { String.valueOf(updateCard.getId()) });
			if (count > 0) {
				success = true;
				mDb.setTransactionSuccessful();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mDb.endTransaction();
			if (mDb != null) {
				mDb.close();
			}
		}
		return success;
	}

	/**
	 * 検索カードの順番を変更する
	 * @param list 検索カード順配列
	 * @return 更新成功ならtrue
	 */
	public boolean updateSearchCardOrder(List<TrackData> list) {
		// Stores each list position as the _order of the card named by the entry's DBSearchCardId,
		// so the first entry gets 0; an id with no row updates nothing and is passed over.
		SQLiteDatabase mDb = databaseHelper.getWritableDatabase();
		boolean success = false;
		try {
			mDb.beginTransaction();
			for (int i = 0; i < list.size(); i++) {
				TrackData trackData = list.get(i);
				ContentValues values = new ContentValues();
				values.put("_order", i);
				mDb.update("searching_card",values,
						"_id = ?", 
						new String[] { String.valueOf(trackData.DBSearchCardId) });			
			}
			success = true;
			mDb.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mDb.endTransaction();
			if (mDb != null) {
				mDb.close();
			}
		}
		return success;
	}

	/**
	 * DBから検索カードリストを取得
	 * @return　検索カードデータリスト
	 */
	public ArrayList<SearchingCard> getAllSearchCard()
	{
		ArrayList<SearchingCard> searchCardList = new ArrayList<SearchingCard>();
		Cursor cursor = null;
		// Reads columns by position (0 _id, 1 name, 2 date, 3 _order) and then sorts with
		// SearchingCard's own ordering.
		SQLiteDatabase myDataBase = databaseHelper.getWritableDatabase();
		try {
			String query = "select * from searching_card";
			cursor = myDataBase.rawQuery(query, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SearchingCard searchCard = new SearchingCard(cursor.getInt(0), cursor.getString(1), cursor.getString(2),cursor.getInt(3));
				searchCardList.add(searchCard);
				cursor.moveToNext();
			}
			Collections.sort(searchCardList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			if (myDataBase != null) {
				myDataBase.close();
			}
		}
		return searchCardList;
	}

}
