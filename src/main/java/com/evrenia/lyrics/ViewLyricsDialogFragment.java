/*
 * Shows a full-screen translucent dialog with a title and an artist that fades in, stays visible,
 * then fades out and reports the end to the host activity. newInstance packs the layout id, title
 * and artist into the fragment arguments. onCreateDialog reads them back, inflates the layout into
 * a FrameLayout and chains two alpha animations. onAttach captures the host as the dismissal
 * callback when it implements OnDismissDialogFragment.
 */
package com.evrenia.lyrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.wellavio.cdreco.R;


public class ViewLyricsDialogFragment extends DialogFragment {
    private static final String TAG = ViewLyricsDialogFragment.class.getSimpleName();
    private static final String LAYOUT_RESOURCE_KEY = "layout_resource_bundle_key";
    private static final String BACKGROUND_COLOR_RESOURCE_KEY = "background_color_resource_bundle_key";
    private static final String TITLE_KEY = "title_bundle_key";
    private static final String ARTIST_KEY = "artist_bundle_key";

    private FrameLayout mFrameLayout;
    private OnDismissDialogFragment mOnDismissDialogFragment;

    public static ViewLyricsDialogFragment newInstance(int layout, String title, String artist) {
        Bundle args = new Bundle();
        args.putInt(LAYOUT_RESOURCE_KEY, layout);
        args.putString(TITLE_KEY, title);
        args.putString(ARTIST_KEY, artist);

        ViewLyricsDialogFragment fragment = new ViewLyricsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Bundle args = getArguments();
        int layoutResourceId = args.getInt(LAYOUT_RESOURCE_KEY);
        // No newInstance path stores this key, so getInt returns the default 0 and the frame gets
        // the semi-transparent black fallback below.
        int backgroundColorResourceId = args.getInt(BACKGROUND_COLOR_RESOURCE_KEY, 0);
        String title = args.getString(TITLE_KEY);
        String artist = args.getString(ARTIST_KEY);

        mFrameLayout = new FrameLayout(getActivity());
        if (backgroundColorResourceId != 0) {
            mFrameLayout.setBackgroundColor(getActivity().getResources().getColor(backgroundColorResourceId));
        } else {
            mFrameLayout.setBackgroundColor(Color.argb(100, 0, 0, 0));
        }
        // With attachToRoot true, inflate returns the root, so v is mFrameLayout itself and both
        // animations fade the whole frame, background included.
        ViewGroup v = (ViewGroup) LayoutInflater.from(getActivity()).inflate(layoutResourceId, mFrameLayout, true);

        final ObjectAnimator dismissAnimation = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 0.0f);
        // Timeline: the fade-in ends at 400 ms and this fade-out waits 3000 ms more, so it runs
        // from 3400 ms to 3800 ms.
        dismissAnimation.setStartDelay(3000);
        dismissAnimation.setDuration(400);
        dismissAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The fragment dismisses itself here only when onAttach found a listener; with no
                // listener the faded frame stays in the dialog.
                if (mOnDismissDialogFragment != null) {
                    mOnDismissDialogFragment.onDismiss();
                    ViewLyricsDialogFragment.this.dismissAllowingStateLoss();
                }
            }
        });

        ObjectAnimator appearAnimation = ObjectAnimator.ofFloat(v, "alpha", 0.0f, 1.0f);
        appearAnimation.setDuration(400);
        appearAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Starting the fade-out from the fade-in's end chains the two, so the 3000 ms
                // delay counts from full opacity.
                dismissAnimation.start();
            }
        });

        appearAnimation.start();

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(mFrameLayout);
        dialog.setCancelable(true);
        ((TextView) dialog.findViewById(R.id.dialog_share_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.dialog_share_artist)).setText(artist);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnDismissDialogFragment) {
            mOnDismissDialogFragment = (OnDismissDialogFragment) activity;
        }
    }

    public interface OnDismissDialogFragment {
        void onDismiss();
    }
}
