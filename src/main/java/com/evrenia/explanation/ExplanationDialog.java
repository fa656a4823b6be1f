/*
 * Shows a modal message with up to two buttons, built from string resource ids passed in through
 * fragment arguments. newInstance stores the ids in a Bundle, and onCreateDialog reads them back,
 * inflates the custom layout and wires the buttons. A listener set through setDialogListener
 * learns which button was tapped.
 */
package com.evrenia.explanation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.wellavio.cdreco.R;

public class ExplanationDialog extends DialogFragment {
    /**
     * The button handlers call this listener; it stays null until setDialogListener runs and is
     * cleared again by removeDialogListener.
     */
    private OnExplanationCallback listener = null;

    /**
     * The ids go in a Bundle rather than in fields so the framework can restore them when it
     * recreates the fragment.
     */
    public static ExplanationDialog newInstance(int title, int contents,
                                                int leftButtonTitle, int rightButtonTitle) {
        ExplanationDialog dialog = new ExplanationDialog();

        Bundle data = new Bundle();
        data.putInt("title", title);
        data.putInt("contents", contents);
        data.putInt("left_button_id", leftButtonTitle);
        data.putInt("right_button_id", rightButtonTitle);
        dialog.setArguments(data);

        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title;
        int contents;
        int leftButtonTitleId;
        int rightButtonTitleId;

        title = getArguments().getInt("title");
        contents = getArguments().getInt("contents");
        // Bundle.getInt returns 0 for a missing key, and the checks below treat 0 as no button.
        leftButtonTitleId = getArguments().getInt("left_button_id");
        rightButtonTitleId = getArguments().getInt("right_button_id");


        View view = getActivity().getLayoutInflater().inflate(R.layout.explanation_dialog_view, null, false);

        TextView messageView = view.findViewById(R.id.tvExplanationMessage);
        TextView leftButton = view.findViewById(R.id.btnLeft);
        TextView rightButton = view.findViewById(R.id.btnRight);

        messageView.setText(contents);


        AlertDialog.Builder builder;
        // From Lollipop on, the light device-default dialog theme is used; older versions invert
        // the background instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        } else {
            builder = new AlertDialog.Builder(getActivity()).setInverseBackgroundForced(true);
        }


        builder.setView(view);
        // Resource ids are positive, so an id of 0 hides the button with GONE and the layout drops
        // its space.
        if (leftButtonTitleId > 0) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(leftButtonTitleId);
        } else {
            leftButton.setVisibility(View.GONE);
        }

        if (rightButtonTitleId > 0) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(rightButtonTitleId);
        } else {
            rightButton.setVisibility(View.GONE);
        }

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a tap does nothing, not even dismiss; with one, the callback
                // runs before the dialog closes.
                if (listener != null) {
                    listener.onLeftButtonClicked();
                    dismiss();
                }
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightButtonClicked();
                    dismiss();
                }
            }
        });

        return builder.create();
    }

    public void setDialogListener(OnExplanationCallback dialogListeners) {
        this.listener = dialogListeners;
    }

    public void removeDialogListener() {
        this.listener = null;
    }

}
