/*
 * Stand-in for the CylaVo flickable-dialog library (com.tkurimura.cylavo), which no registry
 * serves: what a host activity implements to hear how a flickable dialog ended.
 */
package com.tkurimura.cylavo;

public class CylaVoListener {

    private CylaVoListener() {
    }

    /** The direction of a flick, in eight 45-degree sectors. */
    public enum X_DIRECTION {
        TOP, RIGHT_TOP, RIGHT, RIGHT_BOTTOM, BOTTOM, LEFT_BOTTOM, LEFT, LEFT_TOP
    }

    public interface OnFlickedXDirection {
        void onCylaVoFlicked(X_DIRECTION direction);
    }

    public interface OnCanceled {
        void onCylaVoCanceled();
    }
}
