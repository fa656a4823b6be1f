package com.valvotia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.valvotia.android.sdk.playback.PositionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.welmerex.sdk.SpLyricsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lyrics view shows the lyrics a search found, and follows the player while started. */
@RunWith(RobolectricTestRunner.class)
public class LyricsViewTest {

    @Test
    public void foundLyricsAreShownLineByLineAndFollowThePlayer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpLyricsView view = new SpLyricsView(activity);
        activity.setContentView(view);
        Valvotia valvotia = Valvotia.with(activity).build();
        view.setValvotia(valvotia);
        view.showScripts(Lyrics.Script.ROMANIZATION, Lyrics.Script.ORIGINAL);

        Song song = new SongListParser(null).parse("{\"status\":\"00000000\",\"songs\":[{\"title\":\"Song\","
                + "\"originalLyrics\":{\"type\":3,\"text\":\"la la\\nhey\",\"timings\":[[0,2,1000,1500],[3,5,1800,2400],[6,9,5000,6000]]},"
                + "\"romanizedLyrics\":{\"type\":1,\"text\":\"ra ra\\nhei\"}}]}").result.get(0);
        valvotia.getLyricsObservable().change(Lyrics.fromSong(song));
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup lines = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(1);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            LyricsLineView line = (LyricsLineView) lines.getChildAt(i);
            shown.add(line.getScript() + " " + line.getText());
        }
        assertEquals("[ROMANIZATION ra ra, ORIGINAL la la, ROMANIZATION hei, ORIGINAL hey]", shown.toString());
        assertEquals("Song", view.getSong().getTitle());

        final List<PositionEvent> events = new ArrayList<PositionEvent>();
        valvotia.getSettings().getPositionObservable().registerObserver(new Valvotia.Observer<PositionEvent>() {
            @Override
            public void onChanged(PositionEvent event) {
                if (event != null) {
                    events.add(event);
                }
            }
        });
        view.setMediaPlayer(new Player(5200));
        view.setAdditionalRefreshPosition(300);
        view.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(view.isPlaying());
        assertTrue(events.size() > 1);
        assertEquals(5500, events.get(0).position);
        assertEquals(Lyrics.Type.WORD, events.get(0).values.get(Lyrics.Script.ORIGINAL));
        // the romanization is plain text, so it does not animate
        assertEquals(Lyrics.Type.TEXT, events.get(0).values.get(Lyrics.Script.ROMANIZATION));

        view.stop();
        int count = events.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(count, events.size());
    }

    private static final class Player implements MediaController.MediaPlayerControl {
        private final int position;

        Player(int position) {
            this.position = position;
        }

        @Override public void start() { }
        @Override public void pause() { }
        @Override public int getDuration() { return 10000; }
        @Override public int getCurrentPosition() { return position; }
        @Override public void seekTo(int pos) { }
        @Override public boolean isPlaying() { return true; }
        @Override public int getBufferPercentage() { return 100; }
        @Override public boolean canPause() { return true; }
        @Override public boolean canSeekBackward() { return true; }
        @Override public boolean canSeekForward() { return true; }
        @Override public int getAudioSessionId() { return 0; }
    }
}
