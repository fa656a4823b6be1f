package com.evrenia.cddb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evrenia.oddcore.CddaInfo;
import com.evrenia.oddcore.FakeCdDrive;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Disc lookup against a FreeDB server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class CFreeDBTest {

    private final List<String> received = new ArrayList<String>();
    private ServerSocket server;

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** Serves one connection: the greeting, then each answer after one received line. */
    private void serve(final String... answers) throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CFreeDB.sServerHost = "127.0.0.1";
        CFreeDB.sServerPort = server.getLocalPort();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    out.print("201 test CDDBP server ready\r\n");
                    out.flush();
                    for (String answer : answers) {
                        String line = in.readLine();
                        if (line == null) {
                            break;
                        }
                        synchronized (received) {
                            received.add(line);
                        }
                        out.print(answer);
                        out.flush();
                    }
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private static CddaInfo disc() throws Exception {
        return FakeCdDrive.readToc(new FakeCdDrive(0x00, 45000, 0, 15000, 30000));
    }

    @Test
    public void closeMatchesAreListedAndTheChosenOneIsRead() throws Exception {
        serve("200 hello\r\n", "201 OK, protocol version now: 6\r\n",
                "211 close matches found\r\nrock 0c025803 Artist / First Album\r\nmisc 0c025804 Other / Second\r\n.\r\n",
                "210 misc 0c025804 CD database entry follows\r\n# xmcd\r\nDTITLE=Other / Second\r\n"
                        + "TTITLE0=One\r\nTTITLE1=Two\r\nTTITLE2=Thr\r\nTTITLE2=ee\r\n.\r\n");
        CFreeDB db = new CFreeDB();
        assertArrayEquals(new String[] {"Artist / First Album", "Other / Second"}, db.QueryByTOC(disc()));
        CddbAlbumInfo album = db.GetDetail(1);

        assertEquals("cddb hello test hostname.com cdreco_android 1.0", received.get(0));
        assertEquals("proto 6", received.get(1));
        // disc id: digit sums of 2, 202 and 402 s = 12; 600 s in all; 3 tracks
        assertEquals("cddb query 0c025803 3 150 15150 30150 602", received.get(2));
        assertEquals("cddb read misc c025804", received.get(3));
        assertEquals("Other", album.artist);
        assertEquals("Second", album.title);
        assertEquals(3, album.numTrack());
        assertEquals("Three", album.tracks[2].title);
        assertEquals("Other", album.tracks[0].artist);
    }

    @Test
    public void noMatchIsEmptyAndAnUnknownReplyIsNull() throws Exception {
        serve("200 hello\r\n", "201 OK\r\n", "202 No match found\r\n");
        assertEquals(0, new CFreeDB().QueryByTOC(disc()).length);
        server.close();

        serve("200 hello\r\n", "201 OK\r\n", "403 Database entry is corrupt\r\n");
        assertNull(new CFreeDB().QueryByTOC(disc()));
    }
}
