/*
 * Callback with three no-argument methods, one each for the left, right and cancel buttons.
 */
package com.evrenia.explanation;

public interface OnExplanationCallback {
    void onLeftButtonClicked();
    void onRightButtonClicked();
    void onCancelButtonClicked();

}
