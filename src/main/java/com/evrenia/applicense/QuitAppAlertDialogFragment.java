/*
 * Shows a non-cancellable quit message whose only button finishes the host activity. The activity
 * reference is held from onAttach until onDetach, and onCreateDialog builds the dialog from it, so
 * the fragment must be attached.
 */
package com.evrenia.applicense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.wellavio.cdreco.R;

public class QuitAppAlertDialogFragment extends DialogFragment{
	
	private Activity mActivity;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }
	@Override
	public void onDetach() {
	    super.onDetach();
	    mActivity = null;
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Dialog dialog = new AlertDialog.Builder(mActivity)
        .setMessage(getString(R.string.applicense_appquit))
        .setPositiveButton(getString(R.string.applicense_ok), 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	mActivity.finish();
                }
            })
        .setCancelable(false)
        .create();

    	// Together with setCancelable(false), pressing OK is the only way the dialog closes.
    	dialog.setCanceledOnTouchOutside(false);
    	return dialog;
    }
}
