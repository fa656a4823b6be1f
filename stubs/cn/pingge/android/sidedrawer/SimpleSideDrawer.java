/*
 * Stand-in for the SimpleSideDrawer side-menu library (cn.pingge.android.sidedrawer), which no
 * registry serves. It puts the activity's content above a menu view; opening the drawer slides
 * the content to the right and shows the menu behind it, and a tap on the content closes it.
 */
package cn.pingge.android.sidedrawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer extends FrameLayout {
    /** The part of the width the open menu takes. */
    private static final float MENU_WIDTH = 0.8f;
    private static final int DURATION_MS = 250;

    private final FrameLayout behind;
    private final FrameLayout above;
    private boolean closed = true;

    public SimpleSideDrawer(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        behind.setVisibility(View.GONE);
        above = new FrameLayout(activity);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu shown behind the content and returns it. */
    public View setLeftBehindContentView(int layoutId) {
        behind.removeAllViews();
        View menu = LayoutInflater.from(getContext()).inflate(layoutId, behind, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (getResources().getDisplayMetrics().widthPixels * MENU_WIDTH), LayoutParams.MATCH_PARENT);
        behind.addView(menu, params);
        return menu;
    }

    public void toggleLeftDrawer() {
        if (closed) {
            openLeftSide();
        } else {
            closeLeftSide();
        }
    }

    public void openLeftSide() {
        closed = false;
        behind.setVisibility(View.VISIBLE);
        above.animate().translationX(getResources().getDisplayMetrics().widthPixels * MENU_WIDTH)
                .setDuration(DURATION_MS).start();
    }

    public void closeLeftSide() {
        closed = true;
        above.animate().translationX(0).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    behind.setVisibility(View.GONE);
                }
            }
        }).start();
    }

    public boolean isClosed() {
        return closed;
    }

    /** While open, a touch on the content closes the drawer instead of reaching the content. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !closed && event.getX() >= above.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!closed && event.getActionMasked() == MotionEvent.ACTION_UP) {
            closeLeftSide();
        }
        return !closed || super.onTouchEvent(event);
    }
}
