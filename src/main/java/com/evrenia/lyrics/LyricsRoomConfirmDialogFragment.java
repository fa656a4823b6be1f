/*
 * Shows a room number in a full-screen translucent dialog and lets the user restart or continue
 * the lyrics, or just acknowledge. onCreateDialog inflates the given layout into a dimmed frame
 * and fades it in. It wires the buttons to a shared fade-out, and the end of that fade dismisses
 * the fragment. The restart and continue callbacks go to the host activity when onAttach finds it
 * implements OnOperationListener; without one, only the OK button is shown.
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

public class LyricsRoomConfirmDialogFragment extends DialogFragment {
	private static final String TAG = LyricsRoomConfirmDialogFragment.class.getSimpleName();

	/**
	 * Resource id for the layout.
	 */
	private static final String LAYOUT_RESOURCE_KEY = "layout_resource_key";

	private static final String ROOM_KEY = "room_bundle_key";

	private FrameLayout mFrameLayout;

	private Button mRestart;

	private Button mContinue;

	private Button mOK;

	private TextView mTvRoomNumber;

	private OnOperationListener mOnOperationListener;

	/**
	 * The layout passed here must contain tv_room_number and the restart, continue and OK button
	 * ids. onCreateDialog looks up each one and calls methods on it.
	 */
	public static LyricsRoomConfirmDialogFragment newInstance(final int layoutResource, String roomNumber) {
		Bundle args = new Bundle();
		args.putInt(LAYOUT_RESOURCE_KEY, layoutResource);
		args.putString(ROOM_KEY, roomNumber);
		LyricsRoomConfirmDialogFragment fragment = new LyricsRoomConfirmDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static interface OnOperationListener {
		public void onRestartLyrics();
		public void onContinueLyrics();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The base dialog is discarded, and a new Dialog with a translucent, title-less theme is
		// built below instead.
		super.onCreateDialog(savedInstanceState);
		Bundle bundle = getArguments();
		int layoutResourceId = bundle.getInt(LAYOUT_RESOURCE_KEY);
		String room = bundle.getString(ROOM_KEY);

		mFrameLayout = new FrameLayout(getActivity());
		// The frame dims whatever is behind the dialog with black at alpha 100 of 255, about 39
		// percent.
		mFrameLayout.setBackgroundColor(Color.argb(100, 0, 0, 0));

		// With attachToRoot true, the inflated views are added to the frame and the returned
		// layout is the frame itself. The fades therefore apply to the frame, including its dim
		// background.
		final ViewGroup layout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(layoutResourceId,
				mFrameLayout, true);

		// ダイアログ消滅中のアニメーション
		final ObjectAnimator objectAnimatorHide;

		// Every button starts this same animator. Dismiss happens only when the 400 ms fade ends,
		// so the dialog stays up during the fade.
		objectAnimatorHide = ObjectAnimator.ofFloat(layout, "alpha", 1.0f, 0.0f);
		objectAnimatorHide.setDuration(400);
		objectAnimatorHide.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				LyricsRoomConfirmDialogFragment.this.dismiss();
			}
		});

		// ダイアログ表示中アニメーション
		ObjectAnimator objectAnimatorShow = ObjectAnimator.ofFloat(layout, "alpha", 0.0f, 1.0f);

		objectAnimatorShow.setDuration(400);
		objectAnimatorShow.start();

		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(mFrameLayout);
		dialog.setCancelable(true);
		mTvRoomNumber = (TextView) dialog.findViewById(R.id.tv_room_number);
		mTvRoomNumber.setText(room);
		mRestart = (Button) dialog.findViewById(R.id.dialog_restart_button);
		mRestart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The listener is called right away, while the fade is still running, not after
				// dismissal.
				objectAnimatorHide.start();

				if (mOnOperationListener != null) {
					mOnOperationListener.onRestartLyrics();
				}

			}
		});
		mContinue = (Button) dialog.findViewById(R.id.dialog_continue_button);
		mContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				objectAnimatorHide.start();

				if (mOnOperationListener != null) {
					mOnOperationListener.onContinueLyrics();
				}
			}
		});
		mOK = (Button) dialog.findViewById(R.id.dialog_ok_button);
		mOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				objectAnimatorHide.start();
			}
		});

		// With no listener, restart and continue would only close the dialog, so they are hidden
		// and OK is shown. When a listener exists, OK keeps whatever visibility the layout gives
		// it.
		if (mOnOperationListener == null) {
			mRestart.setVisibility(View.GONE);
			mContinue.setVisibility(View.GONE);
			mOK.setVisibility(View.VISIBLE);

		}
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof OnOperationListener) {
			mOnOperationListener = (OnOperationListener) activity;
		}
	}

}
