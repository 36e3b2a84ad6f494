/*
 * Declares what a canvas owner implements: handing back a Bitmap, a Matrix or raw bitmap bytes,
 * taking size, load, blocking, historical-event and drawable-region settings, and drawing a whole
 * SObject or single stroke points.
 */
package com.samsung.spen.callback;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.samsung.samm.common.SObject;

/*
 * Callbacks for drawing on the canvas and querying its state.
 */
public interface CanvasCallback {
    Bitmap onGetCanvasBitmap(boolean includeObject);
    Matrix onGetSCanvasMatrix(boolean includeSettingView);
    byte[] onGetSCanvasBitmapData();
    boolean onSetSCanvasSize(int width, int height);
    void onSetLoadState(boolean bLoaded);
    void onSetBlockingMode(boolean bBlock);
    void onSetUsingHistoricalEventForStroke(boolean bUse);
    void onSetDrawableRegion(Rect region);
    boolean onDrawObject(SObject curObj, boolean isDrawOnly);
    boolean onDrawSAMMStrokePoint(int ptrId, float touchX, float touchY, float pressure,
            int action, long downTime, long moveTime);
    /**
     * Takes the same seven arguments as onDrawSAMMStrokePoint, followed by an int button state and
     * two RectF values.
     */
    boolean onDrawSAMMStrokeDownPoint(int ptrId, float touchX, float touchY, float pressure,
            int action, long downTime, long moveTime, int buttonState, RectF dirtyRegion, RectF objectRect);
}
