/*
 * Static helpers that read and write rows of the "iine" table, each call opening its own DBHelper
 * and cleaning it up before returning. The read methods select twelve columns in COL order 0 to 11
 * and copy them by position into Iine fields. Lookups key on kind plus either kcd (optionally
 * narrowed by disc and track number) or namecd. The two update overloads use the same keys as the
 * matching lookups, and insert adds a row as given. No state is kept between calls beyond the
 * constants.
 */
package com.evrenia.explanation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IineHelper {
    /**
     * Log tag used when a query fails and its exception is swallowed.
     */
    public static final String TAG = "IineHelper";

    /**
     * Values stored in the column at COL index 0; callers pass one as kind, and queries bind it as
     * its decimal text, so ALBUM matches "1".
     */
    public static final Integer TRACK = 0;
    public static final Integer ALBUM = 1;
    public static final Integer ARTIST = 2;

    /**
     * DB から Iine情報を取得
     */
    public static List<Iine> getIineList(Context context) {
        // Filled row by row and returned even if the query throws, so callers get an empty or
        // partial list rather than an exception.
        List<Iine> iineList = new ArrayList<Iine>();

        // Declared outside try as null so the finally block can tell which resources were actually
        // opened before a failure.
        DBHelper dbHelper = null;
        Cursor cursor = null;

        try {
            dbHelper = new DBHelper(context);

            //SQL文を設定
            String sql = "select "
                    + " d." + Iine.COL.get(0) + ","
                    + " d." + Iine.COL.get(1) + ","
                    + " d." + Iine.COL.get(2) + ","
                    + " d." + Iine.COL.get(3) + ","
                    + " d." + Iine.COL.get(4) + ","
                    + " d." + Iine.COL.get(5) + ","
                    + " d." + Iine.COL.get(6) + ","
                    + " d." + Iine.COL.get(7) + ","
                    + " d." + Iine.COL.get(8) + ","
                    + " d." + Iine.COL.get(9) + ","
                    + " d." + Iine.COL.get(10) + ","
                    + " d." + Iine.COL.get(11)
                    + " from "
                    + " iine d";

            //カーソル取得
            cursor = dbHelper.db.rawQuery(sql, null);

            //リスト化
            for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {

                // moveToFirst returns false for an empty table, so this body never runs and an
                // empty list comes back; each later pass reads the row moveToNext has just moved
                // to. Columns are read by position 0 to 11, which works only because the select
                // lists COL entries in that same order.
                Iine item = new Iine();
                item.kind = cursor.getInt(0);
                item.trackTitle = cursor.getString(1);
                item.trackAlbum = cursor.getString(2);
                item.trackAlbumArtist = cursor.getString(3);
                item.trackArtist    = cursor.getString(4);
                item.trackNo = cursor.getInt(5);
                item.trackDiscNo = cursor.getInt(6);
                item.pushCount = cursor.getInt(7);
                item.lastDatetime = cursor.getInt(8);
                item.sendFlg = cursor.getInt(9);
                item.kcd = cursor.getString(10);
                item.namecd = cursor.getString(11);
                iineList.add(item);
            }

        } catch (Exception e) {
            // Any failure, including one in DBHelper's constructor, is logged and not rethrown.
            Log.e(TAG, "error: " + e.getMessage());
        } finally {
            // The cursor is closed before the helper is cleaned up, since it reads from the
            // helper's db.
            if (cursor != null) {
                cursor.close();
            }
            if (dbHelper != null) {
                dbHelper.cleanup();
            }
        }

        return iineList;
    }

    /**
     * DB から Iine（いいね）情報を取得
     * @param kind TRACK,ALBUM,ARTIST
     * @param trackDiscNo nullの場合は条件に含めない
     * @param trackNo nullの場合は条件に含めない
     * @return Iine
     */
    public static Iine getIine(Context context, Integer kind, String kcd, Integer trackDiscNo, Integer trackNo) {

        // Stays null when no row matches or the query fails, so callers must check for null.
        Iine item = null;
        DBHelper dbHelper = null;
        Cursor cursor = null;

        try {
            dbHelper = new DBHelper(context);

            StringBuilder sql = new StringBuilder();
            // Holds one bound value per ? placeholder, added in the same order as the clauses are
            // appended, because binding is positional.
            List<String> args = new ArrayList<String>();
            sql.append("select ");
            sql.append(" d." + Iine.COL.get(0) + ",");
            sql.append(" d." + Iine.COL.get(1) + ",");
            sql.append(" d." + Iine.COL.get(2) + ",");
            sql.append(" d." + Iine.COL.get(3) + ",");
            sql.append(" d." + Iine.COL.get(4) + ",");
            sql.append(" d." + Iine.COL.get(5) + ",");
            sql.append(" d." + Iine.COL.get(6) + ",");
            sql.append(" d." + Iine.COL.get(7) + ",");
            sql.append(" d." + Iine.COL.get(8) + ",");
            sql.append(" d." + Iine.COL.get(9) + ",");
            sql.append(" d." + Iine.COL.get(10) + ",");
            sql.append(" d." + Iine.COL.get(11));
            sql.append(" from ");
            sql.append(" iine d");
            // kcd (COL index 10) and kind are always required; disc and track number are optional
            // filters.
            sql.append(" where d." + Iine.COL.get(10) + "=?");
            args.add(String.valueOf(kcd));
            sql.append(" AND d." + Iine.COL.get(0) + "=?");
            args.add(String.valueOf(kind));
            // For example getIine(ctx, TRACK, "k", null, 3) skips this clause and yields "where
            // d.<col10>=? AND d.<col0>=? AND d.<col5>=?" with args ["k", "0", "3"].
            if (trackDiscNo != null) {
                sql.append(" AND d." + Iine.COL.get(6) + "=?");
                args.add(String.valueOf(trackDiscNo));
            }
            if (trackNo != null) {
                sql.append(" AND d." + Iine.COL.get(5) + "=?");
                args.add(String.valueOf(trackNo));
            }

            //カーソル取得
            cursor = dbHelper.db.rawQuery(sql.toString(), args.toArray(new String[0]));

            // Only the first matching row is used; with a null trackNo or trackDiscNo several rows
            // can match, and with no order by this query does not fix which one comes first.
            if (cursor.moveToFirst()) {
                item = new Iine();
                item.kind = cursor.getInt(0);
                item.trackTitle = cursor.getString(1);
                item.trackAlbum = cursor.getString(2);
                item.trackAlbumArtist = cursor.getString(3);
                item.trackArtist    = cursor.getString(4);
                item.trackNo = cursor.getInt(5);
                item.trackDiscNo = cursor.getInt(6);
                item.pushCount = cursor.getInt(7);
                item.lastDatetime = cursor.getInt(8);
                item.sendFlg = cursor.getInt(9);
                item.kcd = cursor.getString(10);
                item.namecd = cursor.getString(11);
            }

        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbHelper != null) {
                dbHelper.cleanup();
            }
        }

        return item;
    }

    /**
     * DB から namecd で Iine（いいね）情報を取得
     */
    public static Iine getIine(Context context, Integer kind, String namecd) {

        // Same contract as the overload above: null when nothing matches or on error.
        Iine item = null;

        DBHelper dbHelper = null;
        Cursor cursor = null;

        try {
            dbHelper = new DBHelper(context);

            //SQL文を設定
            String sql = "select " +
                    " d." + Iine.COL.get(0) + "," +
                    " d." + Iine.COL.get(1) + "," +
                    " d." + Iine.COL.get(2) + "," +
                    " d." + Iine.COL.get(3) + "," +
                    " d." + Iine.COL.get(4) + "," +
                    " d." + Iine.COL.get(5) + "," +
                    " d." + Iine.COL.get(6) + "," +
                    " d." + Iine.COL.get(7) + "," +
                    " d." + Iine.COL.get(8) + "," +
                    " d." + Iine.COL.get(9) + "," +
                    " d." + Iine.COL.get(10) + "," +
                    " d." + Iine.COL.get(11) +
                    " from " +
                    " iine d" +
                    " where d." + Iine.COL.get(11) + "=?" +
                    " AND d." + Iine.COL.get(0) + "=?";

            //カーソル取得
            cursor = dbHelper.db.rawQuery(sql, new String[]{String.valueOf(namecd), String.valueOf(kind)});

            // Matches on namecd (COL index 11) instead of kcd, with no disc or track filter; only
            // the first row is read.
            if (cursor.moveToFirst()) {
                item = new Iine();
                item.kind = cursor.getInt(0);
                item.trackTitle = cursor.getString(1);
                item.trackAlbum = cursor.getString(2);
                item.trackAlbumArtist = cursor.getString(3);
                item.trackArtist    = cursor.getString(4);
                item.trackNo = cursor.getInt(5);
                item.trackDiscNo = cursor.getInt(6);
                item.pushCount = cursor.getInt(7);
                item.lastDatetime = cursor.getInt(8);
                item.sendFlg = cursor.getInt(9);
                item.kcd = cursor.getString(10);
                item.namecd = cursor.getString(11);
            }

        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbHelper != null) {
                dbHelper.cleanup();
            }
        }


        return item;
    }

    /**
     * DB から Iine（いいね）情報を更新
     * @param trackDiscNo nullの場合は条件に含めない
     * @param trackNo nullの場合は条件に含めない
     */
    public static long update(Context context, ContentValues contentValues, Integer kind, String kcd, Integer trackDiscNo, Integer trackNo) {
        // Unlike the getters, the write methods have no try/catch, so an exception from the helper
        // or the update reaches the caller.
        DBHelper dbHelper = new DBHelper(context);

        // Builds the same WHERE clause as the five-argument getIine, without the d. alias because
        // update names the table directly, so it filters on the same keys that lookup uses.
        StringBuilder where = new StringBuilder();
        List<String> whereArgs = new ArrayList<String>();
        where.append(Iine.COL.get(10) + "=?");
        whereArgs.add(String.valueOf(kcd));
        where.append(" AND " + Iine.COL.get(0) + "=?");
        whereArgs.add(String.valueOf(kind));
        if (trackDiscNo != null) {
            where.append(" AND " + Iine.COL.get(6) + "=?");
            whereArgs.add(String.valueOf(trackDiscNo));
        }
        if (trackNo != null) {
            where.append(" AND " + Iine.COL.get(5) + "=?");
            whereArgs.add(String.valueOf(trackNo));
        }

        // Returns the result of the db's update call unchanged; contentValues chooses which
        // columns change.
        long res = dbHelper.db.update("iine", contentValues, where.toString(), whereArgs.toArray(new String[0]));

        dbHelper.cleanup();
        return res;
    }

    /**
     * DB から Iine（いいね）情報を更新
     */
    public static long update(Context context, ContentValues contentValues, Integer kind, String namecd) {

        // Keys on namecd and kind, like the three-argument getIine.
        DBHelper dbHelper = new DBHelper(context);

        String where = Iine.COL.get(11) + "=?";
        where += " AND " + Iine.COL.get(0) + "=?";

        long res = dbHelper.db.update("iine", contentValues, where, new String[]{String.valueOf(namecd), String.valueOf(kind)});

        dbHelper.cleanup();
        return res;
    }

    /**
     * DB に Iine（いいね）情報を登録
     */
    public static long insert(Context context, ContentValues contentValues) {

        // Inserts contentValues into "iine" as given, with no check for an existing row with the
        // same kind and kcd or namecd, so a caller wanting one row per key must look it up first.
        DBHelper dbHelper = new DBHelper(context);

        long res = dbHelper.db.insert("iine", null, contentValues);

        dbHelper.cleanup();
        return res;
    }
}
