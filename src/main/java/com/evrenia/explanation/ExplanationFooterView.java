/*
 * Footer bar with a reload button and a like button that steps through four HeartButtonState
 * levels. Both image views share this view's onClick, which routes each tap by view id. Reload
 * taps go to the listener from setReloadClickListener. Like taps advance the state, update the
 * drawable and report the new state to the OnHeartStateChangeListener.
 */
package com.evrenia.explanation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.wellavio.cdreco.R;

public class ExplanationFooterView extends RelativeLayout implements View.OnClickListener {

    private ImageView imgReload;
    private ImageView imgRole;

    /**
     * Starts at Normal; every change goes through setRoleState so the field and the drawable stay
     * in step.
     */
    private HeartButtonState mHeartButtonState = HeartButtonState.Normal;
    private View.OnClickListener mReloadClickedListener = null;
    private OnHeartStateChangeListener mOnHeartStateChangeListener;

    public ExplanationFooterView(Context context) {
        super(context);
        init(context);
    }

    public ExplanationFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExplanationFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ExplanationFooterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor ends here, so the child layout is built once per instance.
     */
    private void init(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.explanation_footer_view, null, false);

        imgReload = view.findViewById(R.id.imgReload);
        imgRole = view.findViewById(R.id.imgRole);

        imgRole.setOnClickListener(this);
        imgReload.setOnClickListener(this);

        // Shows the Normal drawable before any tap.
        setRoleState(mHeartButtonState);

        addView(view);
    }

    public void setRoleState(HeartButtonState heartButtonState) {
        // Null states are ignored, and imgRole is null only before init has looked it up.
        if (heartButtonState == null || imgRole == null)
            return;

        mHeartButtonState = heartButtonState;

        imgRole.setImageResource(mHeartButtonState.getRoleDrawableId());
    }

    public void setReloadClickListener(View.OnClickListener listener) {
        this.mReloadClickedListener = listener;
    }

    public void setOnHeartStateChangeListener(OnHeartStateChangeListener listener) {
        this.mOnHeartStateChangeListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.imgRole:
            {
                // Each tap moves one level up: Normal to Like1, Like1 to Like2, Like2 to Like3.
                // Like3 is the top level and stays as it is.
                switch (mHeartButtonState)
                {
                    case Normal: setRoleState(HeartButtonState.Like1); break;
                    case Like1: setRoleState(HeartButtonState.Like2); break;
                    case Like2: setRoleState(HeartButtonState.Like3); break;
                    case Like3: break;
                    default: setRoleState(HeartButtonState.Normal); break;
                }

                // The listener hears every like tap, including one at Like3 where the state did
                // not change.
                if (mOnHeartStateChangeListener != null) {
                    mOnHeartStateChangeListener.onHeartStateChanged(mHeartButtonState);
                }
            }
            break;
            
            case R.id.imgReload:
            {
                if (mReloadClickedListener != null) {
                    mReloadClickedListener.onClick(v);
                }
            }
            break;
        }
    }

    public void disableLikeButton() {
        // A disabled view gets no clicks, so the state cannot advance; half alpha shows it greyed
        // out.
        imgRole.setEnabled(false);
        imgRole.setAlpha(0.5f);
    }

    public void enableLikeButton() {
        imgRole.setEnabled(true);
        imgRole.setAlpha(1f);
    }
}
