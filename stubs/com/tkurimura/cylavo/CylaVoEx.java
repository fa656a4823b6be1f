/*
 * Stand-in for the CylaVo flickable-dialog library (com.tkurimura.cylavo), which no registry
 * serves. The dialog shows the layout given under "layout_resource_bundle_key"; its content
 * follows the finger, and a release farther than "dismiss_threshold_bundle_key" pixels from where
 * it started flicks it away and tells the host activity the direction
 * (CylaVoListener.OnFlickedXDirection); a shorter one moves it back. A dismissal without a flick
 * tells the host CylaVoListener.OnCanceled.
 */
package com.tkurimura.cylavo;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;

public class CylaVoEx extends DialogFragment {
    private static final String LAYOUT_RESOURCE_KEY = "layout_resource_bundle_key";
    private static final String DISMISS_THRESHOLD_KEY = "dismiss_threshold_bundle_key";
    private static final float DEFAULT_THRESHOLD = 200;
    private static final int DURATION_MS = 200;

    private View content;
    private float startX;
    private float startY;
    private VelocityTracker velocityTracker;
    private boolean finished;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = LayoutInflater.from(getActivity()).inflate(getArguments().getInt(LAYOUT_RESOURCE_KEY), null);
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onContentTouch(event);
            }
        });
        dialog.setContentView(content);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        finished = false;
        return dialog;
    }

    /** Called while the content is dragged, with the finger's speed in pixels per second. */
    public void onFlicking(float velX, float velY) {
    }

    /** Closes the dialog without a flick, sliding it down when animated, and tells the host. */
    public void onCylaVoDismiss(boolean animated) {
        if (finished) {
            return;
        }
        finished = true;
        if (animated && content != null) {
            content.animate().translationY(content.getHeight()).alpha(0).setDuration(DURATION_MS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            dismissAllowingStateLoss();
                        }
                    }).start();
        } else {
            dismissAllowingStateLoss();
        }
        notifyCanceled();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (!finished) {
            finished = true;
            notifyCanceled();
        }
    }

    private boolean onContentTouch(MotionEvent event) {
        if (finished) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(event.getRawX() - startX);
                content.setTranslationY(event.getRawY() - startY);
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    onFlicking(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                }
                return true;
            case MotionEvent.ACTION_UP:
                release(event.getRawX() - startX, event.getRawY() - startY);
                return true;
            case MotionEvent.ACTION_CANCEL:
                release(0, 0);
                return true;
            default:
                return false;
        }
    }

    private void release(float dx, float dy) {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        float threshold = getArguments().getFloat(DISMISS_THRESHOLD_KEY, DEFAULT_THRESHOLD);
        if (Math.hypot(dx, dy) < threshold) {
            content.animate().translationX(0).translationY(0).setDuration(DURATION_MS).start();
            return;
        }
        finished = true;
        final CylaVoListener.X_DIRECTION direction = direction(dx, dy);
        content.animate().translationX(dx * 4).translationY(dy * 4).alpha(0).setDuration(DURATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        dismissAllowingStateLoss();
                    }
                }).start();
        if (getActivity() instanceof CylaVoListener.OnFlickedXDirection) {
            ((CylaVoListener.OnFlickedXDirection) getActivity()).onCylaVoFlicked(direction);
        }
    }

    /** The sector of the move: screen y grows downwards, so an upward move has a negative dy. */
    static CylaVoListener.X_DIRECTION direction(float dx, float dy) {
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        int sector = (int) Math.floor(((degrees + 360 + 22.5) % 360) / 45);
        return CylaVoListener.X_DIRECTION.values()[sector];
    }

    private void notifyCanceled() {
        if (getActivity() instanceof CylaVoListener.OnCanceled) {
            ((CylaVoListener.OnCanceled) getActivity()).onCylaVoCanceled();
        }
    }
}
