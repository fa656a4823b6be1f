/*
 * Single-method listener that receives a HeartButtonState value.
 */
package com.evrenia.explanation;

public interface OnHeartStateChangeListener {
    void onHeartStateChanged(HeartButtonState state);
}
