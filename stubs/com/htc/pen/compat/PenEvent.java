/*
 * Stand-in for the HTC pen SDK's compatibility class com.htc.pen.compat.PenEvent (a device SDK,
 * not served by any registry). There is no HTC pen on this machine: no activity has pen events.
 */
package com.htc.pen.compat;

import android.app.Activity;

public class PenEvent {

    public static boolean hasPenEvent(Activity activity) {
        return false;
    }
}
