/*
 * Shows a full-screen translucent dialog that wraps a caller-chosen layout in a dimmed frame, puts
 * a room string into it, fades it in, and on OK or Cancel tells the host activity and fades it out
 * again. newInstance stores the layout resource and room in the fragment arguments, and
 * onCreateDialog reads them back when it builds the dialog. onAttach captures the host activity as
 * the listener only if it implements OnStopListener. The fade-out dismisses the dialog only when
 * that listener was captured.
 */
package com.evrenia.lyrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.wellavio.cdreco.R;

public class LyricsStopDialogFragment extends DialogFragment {
    private static final String TAG = LyricsStopDialogFragment.class.getSimpleName();
	private static final String LAYOUT_RESOURCE_KEY = "layout_resource_key";
	private static final String ROOM_KEY = "room_bundle_key";
	
    private Button mOK, mCancel;
    private FrameLayout mFrameLayout;

    private TextView mTvRoomNumber;

	/**
	 * Values go into the arguments bundle rather than fields, so the framework hands them back to
	 * onCreateDialog when it re-creates the fragment.
	 */
	public static LyricsStopDialogFragment newInstance(int layoutResource, String room) {
		Bundle args = new Bundle();
		args.putInt(LAYOUT_RESOURCE_KEY, layoutResource);
		args.putString(ROOM_KEY, room);
		LyricsStopDialogFragment fragment = new LyricsStopDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog returned by super is discarded, because a custom Dialog is built below.
        super.onCreateDialog(savedInstanceState);
        
        Bundle args = getArguments();
        int layoutRes = args.getInt(LAYOUT_RESOURCE_KEY);
        String room = args.getString(ROOM_KEY);
        
        // パネル背景の土台となるレイアウトを用意
        mFrameLayout = new FrameLayout(getActivity());
        // Alpha 100 of 255 gives a black veil of about 39% opacity behind the content.
        mFrameLayout.setBackgroundColor(Color.argb(100, 0, 0, 0));

        // With attachToRoot set to true, inflate returns the root passed in, so contentView is
        // mFrameLayout itself and both animations fade the dim backdrop together with the layout.
        final ViewGroup contentView = (ViewGroup)LayoutInflater.from(getActivity()).inflate(layoutRes, mFrameLayout, true);
        
        // Runs for 400 ms once OK or Cancel is pressed, and its end listener below does the actual
        // dismissal.
        final ObjectAnimator dismissAnimation = ObjectAnimator.ofFloat(contentView, "alpha", 1, 0);
        dismissAnimation.setDuration(400);
        dismissAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When no listener was captured in onAttach, the content fades to transparent but
                // the dialog itself stays open.
                if(mOnStopListener != null) {
                	dismiss();
                }
            }
        });
        final ObjectAnimator showAnimation = ObjectAnimator.ofFloat(contentView, "alpha", 0, 1);
        showAnimation.setDuration(400);
        showAnimation.start();

        // The translucent, title-less theme makes the window full-screen and see-through, so the
        // frame's dim colour forms the whole backdrop.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(mFrameLayout);
        // A back press cancels the dialog directly, so it skips the fade and neither listener
        // method is called.
        dialog.setCancelable(true);
        
        // Views are looked up after setContentView, so the inflated layout must contain
        // tv_room_number, dialog_ok_button and dialog_cancel_button.
        mTvRoomNumber = (TextView) dialog.findViewById(R.id.tv_room_number);
        mTvRoomNumber.setText(room);
        
        mOK = (Button) dialog.findViewById(R.id.dialog_ok_button);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the fade starts, so the host reacts while the dialog
                // is still fading out.
                if(mOnStopListener != null) {
                    mOnStopListener.onStopLyrics();
                }

                dismissAnimation.start();
            }
        });

        mCancel = (Button) dialog.findViewById(R.id.dialog_cancel_button);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mOnStopListener.onStopLyricsCancel();
                
                dismissAnimation.start();
            }
        });

        return dialog;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// A host that does not implement the interface leaves mOnStopListener null.
    	if(activity instanceof OnStopListener) {
    		mOnStopListener = (OnStopListener) activity;
    	}
    }
	 
    private OnStopListener mOnStopListener;
	public interface OnStopListener {
		public void onStopLyrics();
		public void onStopLyricsCancel();
	}
}
