/*
 * Dialog helpers: one sizes a custom layout against the visible window and puts it into a
 * caller-supplied Dialog, and the other two build and show AlertDialogs whose button labels come
 * from resources.
 */
package com.evrenia.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import jp.wellavio.cdreco.R;

public class DialogUtil {

    /**
     * Inflates the layout into the dialog with a minimum width of 90% of the visible window frame.
     * 
     * @param activity
     * @param dialog
     * @param dialogLayout
     * @param width unused
     */
    public static void setWidthDialog(Activity activity, Dialog dialog, int dialogLayout, float width) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        // The visible display frame leaves out screen decorations, so the 90% is measured against
        // the area the user actually sees.
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with no parent drops the root element's layout_ attributes, so the minimum
        // width set below is what widens the view.
        View v = inflater.inflate(dialogLayout, null);

        // margin dialog
        float margin = 0.9f;
        // For example, a frame 1080 pixels wide gives (int)(1080 * 0.9) = 972.
        int newWidthDialog = (int) (rectangle.width() * margin);
        v.setMinimumWidth(newWidthDialog);

        dialog.setContentView(v);
    }

    public static void showConfirmDialog(Context activity, String title, final DialogInterface.OnClickListener okclick) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder
                .setMessage(title)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // okclick must not be null; it runs before the dialog is dismissed, so it
                        // still sees the dialog open.
                        okclick.onClick(dialog, which);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    public static void showAlertDialog(Context activity, String title) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
