/*
 * Checks SDAccessRequiredAlertDialog on an activity that Robolectric builds. The extra message
 * shows in add_message when it is not empty and stays hidden when it is empty. The OK button hands
 * the listener one ACTION_OPEN_DOCUMENT_TREE intent. The cancel button calls no listener and
 * closes the dialog.
 */
package jp.wellavio.sdcardlib.presenters.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SDAccessRequiredAlertDialogTest {

    /**
     * Holds the intents the dialog passed to onSDWriteRequireOverLollipop, in order. JUnit makes a
     * new test instance for each test, so each test starts with an empty list.
     */
    private final List<Intent> requests = new ArrayList<Intent>();

    private AlertDialog show(String addMessage) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SDAccessRequiredAlertDialog(new SDCardListener() {
            @Override
            public void onSDWriteRequireOverLollipop(Intent intent) {
                requests.add(intent);
            }
        }).show(activity, addMessage);
        // Robolectric records the dialogs that are shown, so the latest one is the dialog that
        // show just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void okAsksForTheDocumentTreeWithTheExtraMessageShown() {
        AlertDialog dialog = show("Needed to save the ripped tracks.");
        TextView message = dialog.findViewById(R.id.add_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Needed to save the ripped tracks.", message.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, so any listener call has already happened
        // when the checks run; the cancel test idles for the same reason.
        ShadowLooper.idleMainLooper();
        assertEquals(1, requests.size());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, requests.get(0).getAction());
    }

    @Test
    public void cancelCallsNoOneAndAnEmptyMessageStaysHidden() {
        AlertDialog dialog = show("");
        assertEquals(View.GONE, dialog.findViewById(R.id.add_message).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(requests.isEmpty());
        assertTrue(!dialog.isShowing());
    }
}
