package com.evrenia.network;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.evrenia.cdcreater.data.TrackData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

import jp.wellavio.cdreco.device.DeviceStorage;

import static org.junit.Assert.assertEquals;

/** The library: the device's music, as the media store lists it, becomes the library's tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStorage.class)
public class LibraryTest {
    @Test
    public void musicOfTheDeviceEntersTheLibrary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, "01 Blue.m4a");
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/cdreco/");
        values.put(MediaStore.Audio.Media.TITLE, "Blue");
        values.put(MediaStore.Audio.Media.ARTIST, "Ao");
        values.put(MediaStore.Audio.Media.ALBUM, "Colours");
        values.put(MediaStore.Audio.Media.ALBUM_ID, 7);
        values.put(MediaStore.Audio.Media.ARTIST_ID, 3);
        values.put(MediaStore.Audio.Media.TRACK, 1);
        values.put(MediaStore.Audio.Media.DURATION, 180000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 0);
        android.net.Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (android.database.Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File song = new File(c.getString(0));
            song.getParentFile().mkdirs();
            song.createNewFile();
        }

        NasContentsDB library = new NasContentsDB(context);
        library.makeLocalDB(null);

        ArrayList<TrackData> tracks = library.getTrackList(null);
        assertEquals(1, tracks.size());
        assertEquals("Blue", tracks.get(0).Title);
        assertEquals("Ao", tracks.get(0).Artist);
        assertEquals("Colours", tracks.get(0).Album);
    }
}
