/*
 * Four like levels in tap order, each pairing a level number from 0 to 3 with the drawable the
 * footer's like button shows for it.
 */
package com.evrenia.explanation;

import jp.wellavio.cdreco.R;

public enum HeartButtonState {
    Normal(0, R.drawable.like),
    Like1(1, R.drawable.like_highlight_1),
    Like2(2, R.drawable.like_highlight_2),
    Like3(3, R.drawable.like_highlight_3)
    ;

    private int resStateId;
    private int state = -1;
    HeartButtonState(int state, int resId) {
        this.resStateId = resId;
        this.state = state;
    }

    public int getStateValue() {
        return state;
    }

    public int getRoleDrawableId() {
        return resStateId;
    }
}
