package com.evrenia.cdripper;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.wellavio.cdreco.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The CD import screen waits behind the copyright notice, then looks for a drive. */
@RunWith(RobolectricTestRunner.class)
public class CDRipperActivityTest {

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
