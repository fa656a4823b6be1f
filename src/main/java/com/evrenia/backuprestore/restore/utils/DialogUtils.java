/*
 * Builds and shows three AlertDialogs: a yes/no confirm, a delete confirm and a completion notice.
 * Each button handler forwards to the caller's listener when one is given and dismisses the
 * dialog. No method returns the dialog, so callers react only through these listeners.
 */
package com.evrenia.backuprestore.restore.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.wellavio.cdreco.R;

public class DialogUtils  {

    /**
     * The title is set only when it is non-null and non-empty. "Yes" runs positiveListener and
     * "No" runs negativeListener, each skipped when null, and the dialog is dismissed after the
     * listener returns.
     */
    public static void showRestoreConfirmDialog(final Context context, String title, String message,
                                                final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty())
            builder.setTitle(title);
        builder.setIconAttribute(android.R.attr.alertDialogIcon)
               .setMessage(message)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (positiveListener != null)
                            positiveListener.onClick(arg0, arg1);
                        arg0.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                       if (negativeListener != null)
                           negativeListener.onClick(arg0, arg1);
                        arg0.dismiss();
                    }
                }).create().show();
    }
    /**
     * The positive slot is labelled with R.string.no and calls cancelListener, while the negative
     * slot carries the restore_deleted_confirm_button text and calls listener. cancelListener is
     * called without a null check, so it must be supplied; listener may be null.
     */
    public static void showDeleteDialog(final Context context, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(context.getResources().getString(R.string.restore_deleted_confirm_message))
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Unlike the other buttons, this one dismisses the dialog before it calls
                        // the listener.
                        arg0.dismiss();
                        cancelListener.onClick(arg0, arg1);
                    }

                })
                .setNegativeButton(context.getResources().getString(R.string.restore_deleted_confirm_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (listener != null)
                            listener.onClick(arg0, arg1);
                        arg0.dismiss();
                    }

                }).create().show();
    }
    /**
     * Cancelling, for example with the back key, finishes the given activity instead of calling
     * positiveListener. OK calls positiveListener when it is non-null and then dismisses the
     * dialog. No icon is set here.
     */
    public static void showRestoreCompleteDialog(final Activity activity, String title, String message,
                                                 final DialogInterface.OnClickListener positiveListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null && !title.isEmpty())
            builder.setTitle(title);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
                return;
            }
        });
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (positiveListener != null)
                           positiveListener.onClick(arg0, arg1);
                        arg0.dismiss();
                    }
                }).create().show();
    }
}
