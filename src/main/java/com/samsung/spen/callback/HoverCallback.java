/*
 * Declares setters a host implements for select tolerance, hover scrolling, hover and touch
 * listeners and multi-touch, plus a getter that builds a hover pointer Drawable from stroke
 * settings and a size.
 */
package com.samsung.spen.callback;

import android.graphics.drawable.Drawable;

import com.samsung.spen.ui.HoverScrollListener;
import com.samsung.spen.settings.SettingStrokeInfo;

/*
 * Callbacks for hover, touch and hover scroll handling.
 */
public interface HoverCallback {
    Drawable onGetHoverPointerBitmap(SettingStrokeInfo penInfo, int width, int height);

    boolean onSetSelectBoxTolerance(int tolerance);

    boolean onSetCanvasHoverScrollEndWidth(int width);

    boolean onSetCanvasHoverScrollMoveUnit(float velocity);

    void onSetOnSCanvasLayoutHoverScrollListener(HoverScrollListener listener);

    /**
     * These listener setters take Object, so implementers must cast, and no type is checked at
     * compile time.
     */
    public void onSetOnHoverListener(Object listener);

    void onSetOnHoverListener(Object listener, Object handler);

    void onSetOnTouchListener(Object listener);

    void onSetEnableMultiTouch(boolean enable);
}
