/*
 * Declares the full control surface of a drawing canvas. It extends the pen options and canvas
 * state contracts with mode switches, zoom and pan toggles, long-press and selection options,
 * undo/redo queries and listener setters. A caller first passes every collaborator to initialize
 * and then drives the canvas through the other methods. In CanvasManager nearly all of them
 * forward to the engine given there, while moving, mode and listener state is also tracked on the
 * implementing side.
 */
package com.samsung.spen.canvas;

import android.graphics.RectF;

import com.samsung.spen.callback.SCanvasEngine;
import com.samsung.spen.sobject.SObjectLister;
import com.samsung.spen.ui.HoverManager;
import com.samsung.spen.ui.SettingViewManager;
import com.samsung.spen.ui.TouchEventHandler;
import com.samsung.spen.ui.UiController;
import com.samsung.spen.video.VideoController;
import com.samsung.spen.settings.SettingFillingInfo;
import com.samsung.spen.settings.SettingStrokeInfo;
import com.samsung.spen.settings.SettingTextInfo;
import com.samsung.spensdk.applistener.ColorPickerColorChangeListener;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasLongPressListener;
import com.samsung.spensdk.applistener.SCanvasMatrixChangeListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;

public interface CanvasApi extends PenOptions, CanvasState {

    /**
     * Must run before any other method, because CanvasManager stores the engine here and the other
     * calls dereference it; it also registers the internal matrix, mode and orientation listeners
     * with the engine.
     */
    void initialize(
            UiController uiController,
            TouchEventHandler touchEventHandler,
            HoverManager scaleHandler,
            SettingViewManager viewUpdater,
            VideoController videoController,
            SObjectLister objectSelectionHandler,
            SCanvasEngine engine);

    SettingStrokeInfo getStrokeInfo();
    SettingTextInfo getTextInfo();
    SettingFillingInfo getFillingInfo();
    @Override
    float getScale();
    @Override
    boolean isMovingMode();
    /**
     * The second flag is only stored and read back through isKeepMovingPan; the result reports
     * whether the engine accepted the change.
     */
    boolean setMovingMode(boolean movingMode, boolean keepMovingPan);
    @Override
    int getMode();
    /**
     * Returns false when enabling is refused, which CanvasManager does in eraser mode.
     */
    boolean setColorPickerMode(boolean enabled);
    boolean isCanvasDrawable();
    boolean setStrokeObjectOnly(boolean enable);
    boolean isStrokeObjectOnly();
    void setCanvasZoomEnabled(boolean enable);
    boolean isCanvasZoomEnabled();
    void fitZoomToView();
    void setCanvasPanEnabled(boolean enable);
    boolean isCanvasPanEnabled();
    void setCanvasSerializeEnabled(boolean enable);
    void setDrawingUpdatable(boolean enable);
    boolean setMultiTouchCancel(boolean enable);
    void setTouchEventDispatchMode(boolean enable);
    boolean getTouchEventDispatchMode();
    void setHistoricalOperation(boolean enable);
    void setTextLongClickSelect(boolean isAllow);
    boolean isTextLongClickSelect();
    void setStrokeLongClickSelect(boolean isAllow);
    boolean isStrokeLongClickSelect();
    RectF getSelectedObjectRect();
    void setRemoveLongPressStroke(boolean enable);
    boolean isRemoveLongPressStroke();
    /**
     * Pushes the restore flag chosen at construction to the engine, unlike the other setters,
     * which take their value as an argument.
     */
    void applySettingRestore();
    boolean isSettingRestoreEnabled();
    void setClearAllByListener(boolean isListener);
    boolean isClearAllByListener();
    void setCanvasLayoutCenter(boolean enable);
    void setSelectedObjectOnTop(boolean selectOnTop);
    void setSingleSelectionFixedLayer(boolean enable);
    boolean isSingleSelectionFixedLayer();
    boolean isUndoable();
    boolean isRedoable();

    /**
     * The first three listeners go straight to the engine; the mode and matrix listeners are kept
     * locally and called back by internal listeners.
     */
    void setDropperToolListener(ColorPickerColorChangeListener listener);
    void setHistoryListener(HistoryUpdateListener listener);
    void setLongPressListener(SCanvasLongPressListener listener);
    void setModeChangedListener(SCanvasModeChangedListener listener);
    void setMatrixChangeListener(SCanvasMatrixChangeListener listener);
}
