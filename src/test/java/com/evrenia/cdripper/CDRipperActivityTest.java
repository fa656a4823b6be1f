package com.evrenia.cdripper;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.wellavio.cdreco.R;
import jp.wellavio.cdreco.device.DeviceDrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The CD import screen waits behind the copyright notice, then reads the drive's disc. */
@RunWith(RobolectricTestRunner.class)
public class CDRipperActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theTracksOfTheDiscInTheDriveAreListed() throws Exception {
        File disc = folder.newFolder("disc");
        for (int i = 1; i <= 3; i++) wav(new File(disc, "0" + i + ".wav"), i);
        DeviceDrive.insert(disc.getPath());
        CDRipperActivity activity = Robolectric.buildActivity(CDRipperActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView tracks = (ListView) activity.findViewById(R.id.track_list);
        for (int i = 0; i < 400 && (tracks.getAdapter() == null || tracks.getAdapter().getCount() < 3); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, tracks.getVisibility());
        assertEquals(3, tracks.getAdapter().getCount());
        activity.finish();
        DeviceDrive.eject();
    }

    /** A CD track of a second per number (44.1 kHz, 16-bit, stereo). */
    private static void wav(File file, int seconds) throws Exception {
        int size = 44100 * 4 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(size);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }

    @Test
    public void afterTheCopyrightNoticeItReportsThatNoDriveIsConnected() throws Exception {
        CDRipperActivity activity = Robolectric.buildActivity(CDRipperActivity.class).setup().get();
        TextView message = (TextView) activity.findViewById(R.id.tv_message);
        AlertDialog copyright = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_copyright), shadowOf(copyright).getMessage().toString());

        copyright.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String expected = activity.getString(R.string.prepare_wait_no_drive);
        for (int i = 0; i < 400 && !expected.contentEquals(message.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.track_list).getVisibility());
        activity.finish();
    }
}
