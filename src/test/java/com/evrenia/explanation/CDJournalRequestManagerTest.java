package com.evrenia.explanation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrenia.cdripper.AlbumItem;
import com.evrenia.network.CDJournalDB;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The CD Journal lookups against a stand-in of the service on this machine (R.string.cdjournal_url). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CDJournalRequestManagerTest {
    /**
     * One result with a kcd, title, release date and one artist kana name, and no songs; the
     * asserts read three of these back.
     */
    private static final String ALBUM = "{\"data\":[{\"results\":[{\"kcd\":\"K1\",\"titlenm\":\"Blue\",\"titlenmk\":\"ブルー\","
            + "\"releasedt\":\"2001-02-03\",\"artists\":[{\"namenmk\":\"アオ\"}],\"songs\":[]}]}]}";
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18084), 0);
        // Context "/" matches every request path, so the query the manager builds does not matter
        // here.
        server.createContext("/", exchange -> {
            byte[] body = ALBUM.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Stops at once, freeing the fixed port for the next test's server.
        server.stop(0);
    }

    @Test
    public void updateOfAnImportedDiscFillsItsJournalDataAndBroadcasts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
        }, new IntentFilter("UPDATE_ALBUM_INFOR_BROADCAST"));
        AlbumItem album = new AlbumItem();
        album.mAlbumName = "Blue";
        album.mArtistName = "Ao";
        // Only the journal database and the album are given; the first and last arguments are
        // null.
        new CDJournalRequestManager().updateCDJornalInfor(null, new CDJournalDB(context), album, null);
        // Polls for up to 100 × 50 ms, five seconds, idling the main looper each time so a posted
        // broadcast gets delivered.
        for (int i = 0; i < 100 && broadcasts.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // There must be exactly one broadcast, reporting success and carrying the updated album in
        // its AlbumItem extra.
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).getBooleanExtra("update_infor_success", false));
        AlbumItem updated = (AlbumItem) broadcasts.get(0).getSerializableExtra("AlbumItem");
        assertEquals("K1", updated.mKcd);
        assertEquals("2001-02-03", updated.mCDJorunalReleaseDate);
        assertEquals("アオ", updated.mCDJorunalArtistKana);
    }
}
