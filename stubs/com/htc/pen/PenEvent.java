/*
 * Stand-in for the HTC pen SDK's com.htc.pen.PenEvent (a device SDK, not served by any registry).
 * There is no HTC pen on this machine, so no motion event comes from one.
 */
package com.htc.pen;

import android.view.MotionEvent;

public class PenEvent {

    public static boolean isPenEvent(MotionEvent event) {
        return false;
    }
}
