/*
 * Reports whether the device's music library holds any track whose file path contains "/tair/".
 */
package com.evrenia.playlist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class TairScanDataFolder {

    private Context mContext = null;

    public TairScanDataFolder(Context context) {
        mContext = context;
    }

    /**
     * データ有無検索
     *
     * @return : true 存在する
     */
    public boolean hasTairData() {
        ContentResolver resolver = mContext.getContentResolver();
        // Keeps music rows and leaves out notification, alarm and ringtone sounds.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "=1";
        selection += " AND " + MediaStore.Audio.Media.IS_NOTIFICATION + "=0";
        selection += " AND " + MediaStore.Audio.Media.IS_ALARM + "=0";
        selection += " AND " + MediaStore.Audio.Media.IS_RINGTONE + "=0";
        selection += " AND " + MediaStore.Audio.Media.IS_RINGTONE + "=0";

        // A null cursor is treated as no data.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, null, MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.AudioColumns.TRACK);

        if (cursor == null) {
            return false;
        }
        boolean isTairData = false;
        // 全部抜く
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            if (path != null) {
                if (path.contains("/tair/")) {
                    isTairData = true;
                    break;
                }
            }
        }
        cursor.close();
        return isTairData;
    }
}
