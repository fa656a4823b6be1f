/*
 * Shows an alert asking for SD card write access, optionally with an extra message line. Pressing
 * OK builds an ACTION_OPEN_DOCUMENT_TREE intent and passes it to the listener given at
 * construction. Cancel does nothing beyond closing the dialog.
 */
package jp.wellavio.sdcardlib.presenters.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.wellavio.sdcardlib.R;

public class SDAccessRequiredAlertDialog {

    private SDCardListener mListener;

    public SDAccessRequiredAlertDialog(SDCardListener listener) {
        mListener = listener;
    }

    public void show(Context context, String addMessage) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the builder attaches the view through setView.
        final View dialogView = inflater.inflate(R.layout.dialog_sd_access_required, null);

        // The add_message view is only made visible and filled when addMessage is non-null and
        // non-empty; otherwise it keeps the visibility set in the layout.
        if ((addMessage != null) &&
                !addMessage.contentEquals("")) {
            TextView textView = dialogView.findViewById(R.id.add_message);
            textView.setVisibility(View.VISIBLE);
            textView.setText(addMessage);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.dlg_sd_write_permission_title);
        alert.setView(dialogView);
        alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The listener is not checked for null, so a null one only fails at this point,
                // when OK is pressed.
                mListener.onSDWriteRequireOverLollipop(intent);
            }
        });
        alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.create().show();
    }
}
