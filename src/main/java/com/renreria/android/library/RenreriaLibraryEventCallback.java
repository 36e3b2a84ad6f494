/*
 * Receives the library's output: merged stylus touch events, hover events and battery levels.
 */
package com.renreria.android.library;

import android.view.MotionEvent;

public interface RenreriaLibraryEventCallback {
    void onTouchEvent(final MotionEvent event);
    void onHoverEvent(final MotionEvent event);
    void onRenreriaBatteryLevel(final int level);
}
