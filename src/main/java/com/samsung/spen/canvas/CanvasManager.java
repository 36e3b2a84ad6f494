/*
 * Implements the canvas API as a thin layer over the engine given to initialize. Most getters and
 * setters forward one call, while moving mode, the keep-pan flag, the current mode and the
 * predictive-text choice are cached here. The engine reports mode and matrix changes to two
 * internal listeners. These update the cached mode, close the setting view, reset the hover
 * manager or recheck its hover distance, and then forward to the application listeners if set.
 * setMovingMode and setColorPickerMode keep moving mode and color picker mode exclusive, and each
 * mode change from the engine also leaves moving mode.
 */
package com.samsung.spen.canvas;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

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

public class CanvasManager implements CanvasApi {

    /**
     * Null until initialize; nearly every method calls into it.
     */
    private SCanvasEngine engine;
    /**
     * Set from the constructor and only sent to the engine by applySettingRestore.
     */
    boolean settingRestore = true;

    private HoverManager scaleHandler;
    private SObjectLister selectionHandler;
    private SettingViewManager viewUpdater;

    private boolean enabledFlag = false;
    /**
     * Starts at 10 and is replaced by each mode the engine reports through onModeChanged;
     * setColorPickerMode and applyMode branch on it.
     */
    private int currentMode = 10;
    /**
     * isMovingMode reads this field, not the engine, so it holds the last requested value even
     * when the engine refused the change.
     */
    private boolean movingMode = false;
    private boolean keepMovingPan = true;
    /**
     * Holds the last argument of setKeyboardPredictiveDisable, which applyMode sends again on each
     * switch into text mode.
     */
    private boolean keyboardPredictive = true;

    /**
     * Application listener; it may stay null, so every forward checks it first.
     */
    private SCanvasModeChangedListener modeListener = null;
    /**
     * Registered with the engine in initialize, so the engine never calls the application listener
     * directly; each callback does local work first and then forwards.
     */
    private SCanvasModeChangedListener internalModeListener = new SCanvasModeChangedListener() {
        @Override
        public void onModeChanged(int mode) {
            // Stored before applyMode runs because applyMode reads currentMode to pick its branch,
            // and applyMode(true) also does the forward to the application listener.
            currentMode = mode;
            viewUpdater.closeSettingView();
            applyMode(true);
        }

        @Override
        public void onMovingModeEnabled(boolean setMode) {
            // The hover manager is reset before the application listener hears of the change.
            resetScaleHandler();
            if (modeListener != null) {
                modeListener.onMovingModeEnabled(setMode);
            }
        }

        @Override
        public void onColorPickerModeEnabled(boolean setMode) {
            resetScaleHandler();
            if (modeListener != null) {
                modeListener.onColorPickerModeEnabled(setMode);
            }
        }
    };

    private SCanvasMatrixChangeListener matrixListener = null;
    /**
     * Also registered in initialize; it wraps the application matrix listener.
     */
    private SCanvasMatrixChangeListener internalMatrixListener = new SCanvasMatrixChangeListener() {
        @Override
        public void onMatrixChangeFinished() {
            // Reads the settled scale from the engine so the hover manager can recheck its hover
            // distance against it before the application is told.
            float scale = getScale();
            Log.i("CanvasManager", "Matrix Change Finished (onMatrixChangeFinished) as " + scale);
            scaleHandler.checkHoverDistance(scale);
            if (matrixListener != null) {
                matrixListener.onMatrixChangeFinished();
            }
        }

        @Override
        public void onMatrixChangedByScrollbar(Matrix matrix) {
            // Scrollbar changes are forwarded without touching the hover manager.
            if (matrixListener != null) {
                matrixListener.onMatrixChangedByScrollbar(matrix);
            }
        }
    };

    /**
     * Has no methods; it is only handed to the engine in initialize.
     */
    private OrientationListener orientationListener = new OrientationListener() {
    };

    /**
     * Only the restore flag is kept; the context and layout sizes are not stored.
     */
    public CanvasManager(Context context,
            int layoutSizeX, int layoutSizeY,
            boolean restore) {
        this.settingRestore = restore;
    }

    @Override
    public void initialize(
            UiController uiController,
            TouchEventHandler touchEventHandler,
            HoverManager scaleHandler,
            SettingViewManager viewUpdater,
            VideoController videoController,
            SObjectLister selectionHandler,
            SCanvasEngine engine) {
        this.scaleHandler = scaleHandler;
        this.engine = engine;
        this.selectionHandler = selectionHandler;
        this.viewUpdater = viewUpdater;

        // Makes the internal listeners the engine's matrix, mode and orientation callbacks;
        // application listeners set later are reached through them.
        this.engine.onSetSCanvasMatrixChangeListener(internalMatrixListener);
        this.engine.onSetSCanvasModeChangedListener(internalModeListener);
        this.engine.onSetSCanvasOrientationChangeListener(orientationListener);
    }

    // Setting Api
    @Override
    public SettingStrokeInfo getStrokeInfo() {
        return this.engine.onGetSettingStrokeInfo();
    }

    @Override
    public boolean setStrokeInfo(SettingStrokeInfo settingStrokeInfo) {
        return engine.onSetSettingStrokeInfo(settingStrokeInfo);
    }

    @Override
    public SettingTextInfo getTextInfo() {
        return this.engine.onGetSettingTextInfo();
    }

    @Override
    public SettingFillingInfo getFillingInfo() {
        return this.engine.onGetSettingFillingInfo();
    }

    @Override
    public float getScale() {
        return this.engine.onGetScale();
    }

    @Override
    public Matrix getMatrix(boolean onlyMatrixInfo) {
        return this.engine.onGetSCanvasMatrix(onlyMatrixInfo);
    }

    @Override
    public boolean panCanvas(float x, float y, boolean flag) {
        return this.engine.onPanBySCanvas(x, y, flag);
    }

    @Override
    public boolean isMovingMode() {
        return movingMode;
    }

    @Override
    public boolean isKeepMovingPan() {
        return keepMovingPan;
    }

    @Override
    public boolean setMovingMode(boolean movingMode, boolean keepMovingPan) {
        // Entering moving mode first turns off the color picker and releases any selection,
        // keeping the modes exclusive; leaving it touches neither.
        if (movingMode) {
            if (isColorPickerMode()) {
                setColorPickerMode(false);
            }
            selectionHandler.releaseSelection();
        }

        // The fields change before the engine is asked, so they keep the new values even when the
        // engine returns false.
        this.movingMode = movingMode;
        this.keepMovingPan = keepMovingPan;
        // Only an accepted change resets the hover manager and reaches the application listener.
        // For example, setMovingMode(true, false) while picking colors turns the picker off,
        // releases the selection, stores true and false, and on engine success forwards
        // onMovingModeEnabled(true).
        if (engine.onSetMovingMode(movingMode)) {
            if (internalModeListener != null) {
                internalModeListener.onMovingModeEnabled(movingMode);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getMode() {
        return currentMode;
    }

    @Override
    public boolean setColorPickerMode(boolean enabled) {
        // Only enabling is checked: it is refused with false in eraser mode, and it leaves moving
        // mode first while keeping the current keep-pan flag. Disabling always goes through.
        if (enabled) {
            // 11 is the eraser mode
            if (currentMode == 11) {
                Log.e("CanvasManager", "Unable to set as Color Picker Mode at Eraser");
                return false;
            }

            if (isMovingMode()) {
                setMovingMode(false, keepMovingPan);
            }
        }

        // The engine result is not read, so this method returns true whenever it gets past the
        // eraser check.
        engine.onSetColorPickerMode(enabled);
        if (internalModeListener != null) {
            internalModeListener.onColorPickerModeEnabled(enabled);
        }

        return true;
    }

    @Override
    public boolean isColorPickerMode() {
        // Unlike moving mode, this state is read from the engine on each call.
        return engine.onIsColorPickerMode();
    }

    @Override
    public boolean isCanvasDrawable() {
        return engine.onGetCanvasDrawable();
    }

    @Override
    public boolean setStrokeObjectOnly(boolean enable) {
        return engine.onSupportStrokeObjectOnly(enable);
    }

    @Override
    public boolean isStrokeObjectOnly() {
        return engine.onIsSupportStrokeObjectOnly();
    }

    @Override
    public void setCanvasZoomEnabled(boolean enable) {
        engine.onSetCanvasZoomEnable(enable);
    }

    @Override
    public boolean isCanvasZoomEnabled() {
        return engine.onGetCanvasZoomEnable();
    }

    @Override
    public void fitZoomToView() {
        engine.onSetZoomFitToViewSize();
    }

    @Override
    public void setCanvasPanEnabled(boolean enable) {
        engine.onSetCanvasPanEnable(enable);
    }

    @Override
    public boolean isCanvasPanEnabled() {
        return engine.onGetCanvasPanEnable();
    }

    @Override
    public void setCanvasSerializeEnabled(boolean enable) {
        engine.onSetCanvasSerializeEnable(enable);
    }

    @Override
    public void setDrawingUpdatable(boolean enable) {
        engine.onSetDrawingUpdatable(enable);
    }

    @Override
    public boolean setMultiTouchCancel(boolean enable) {
        return engine.onSetMultiTouchCancel(enable);
    }

    @Override
    public void setTouchEventDispatchMode(boolean enable) {
        engine.onSetTouchEventDispatchMode(enable);
    }

    @Override
    public boolean getTouchEventDispatchMode() {
        return engine.onGetTouchEventDispatchMode();
    }

    @Override
    public void setHistoricalOperation(boolean enable) {
        engine.onSetHistoricalOperationSupport(enable);
    }

    @Override
    public void setTextLongClickSelect(boolean isAllow) {
        engine.onSetTextLongClickSelectOption(isAllow);
    }

    @Override
    public boolean isTextLongClickSelect() {
        return engine.onGetTextLongClickSelectOption();
    }

    @Override
    public void setStrokeLongClickSelect(boolean isAllow) {
        engine.onSetStrokeLongClickSelectOption(isAllow);
    }

    @Override
    public boolean isStrokeLongClickSelect() {
        return engine.onGetStrokeLongClickSelectOption();
    }

    @Override
    public RectF getSelectedObjectRect() {
        return engine.onGetSelectedSObjectRect();
    }

    @Override
    public void setRemoveLongPressStroke(boolean enable) {
        engine.onSetRemoveLongPressStroke(enable);
    }

    @Override
    public boolean isRemoveLongPressStroke() {
        return engine.onGetRemoveLongPressStroke();
    }

    @Override
    public void applySettingRestore() {
        // Sends the flag given to the constructor, so calling it again resends the same value.
        engine.onSetEnableSettingRestore(settingRestore);
    }

    @Override
    public boolean isSettingRestoreEnabled() {
        return engine.onGetEnableSettingRestore();
    }

    @Override
    public void setClearAllByListener(boolean isListener) {
        engine.onSetClearAllByListener(isListener);
    }

    @Override
    public boolean isClearAllByListener() {
        return engine.onGetClearAllByListener();
    }

    @Override
    public void setCanvasLayoutCenter(boolean enable) {
        engine.onSetCanvasLayoutCenter(enable);
    }

    @Override
    public void setSelectedObjectOnTop(boolean selectOnTop) {
        engine.onSetSelectedObjectOnTop(selectOnTop);
    }

    @Override
    public void setSingleSelectionFixedLayer(boolean enable) {
        engine.onSetSingleSelectionFixedLayerMode(enable);
    }

    @Override
    public boolean isSingleSelectionFixedLayer() {
        return engine.onGetSingleSelectionFixedLayerMode();
    }

    @Override
    public boolean isUndoable() {
        return engine.onIsUndoable();
    }

    @Override
    public boolean isRedoable() {
        return engine.onIsRedoable();
    }

    @Override
    public boolean setPenSetting(int penOption, float value, int type) {
        return this.engine.onSetPenSetting(penOption, value, type);
    }

    @Override
    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    @Override
    public void setEraserCursorVisible(boolean enable) {
        engine.onSetEraserCursorVisible(enable);
    }

    @Override
    public void setKeyboardPredictiveDisable(boolean disable) {
        // Applied at once and also stored, so applyMode can repeat it when the engine later
        // switches to text mode.
        engine.onSetKeyboardPredictiveTextDisable(disable);
        this.keyboardPredictive = disable;
    }

    @Override
    public void setDropperToolListener(ColorPickerColorChangeListener listener) {
        // These three listeners go directly to the engine and get no local handling.
        engine.onSetOnSCanvasLayoutDropperToolListener(listener);
    }

    @Override
    public void setHistoryListener(HistoryUpdateListener listener) {
        engine.onSetOnSCanvasLayoutHistoryListener(listener);
    }

    @Override
    public void setLongPressListener(SCanvasLongPressListener listener) {
        engine.onSetOnSCanvasLayoutLongPressListener(listener);
    }

    @Override
    public void setModeChangedListener(SCanvasModeChangedListener listener) {
        // Stored only; the internal mode listener forwards to it, and passing null stops the
        // forwarding.
        this.modeListener = listener;
    }

    @Override
    public void setMatrixChangeListener(SCanvasMatrixChangeListener listener) {
        this.matrixListener = listener;
    }

    /**
     * Guarded because scaleHandler is null until initialize runs, or if null was passed there.
     */
    public void resetScaleHandler() {
        if (scaleHandler != null) {
            scaleHandler.reset();
        }
    }

    /**
     * Brings side state in line with a newly reported mode. It leaves moving mode, clears the
     * color picker on eraser, replays the predictive-text choice on text, resets the hover manager
     * and then optionally notifies. For example, after setKeyboardPredictiveDisable(true), a
     * switch to mode 12 sends true to the engine again.
     */
    private void applyMode(boolean notifyListener) {
        // Any mode change ends moving mode. If the engine accepts, this also resets the hover
        // manager and sends onMovingModeEnabled(false) before the mode itself is forwarded.
        if (isMovingMode()) {
            setMovingMode(false, keepMovingPan);
        }

        int mode = currentMode;

        // 11 is the eraser mode, 12 the text mode
        if (mode == 11) {
            if (isColorPickerMode()) {
                setColorPickerMode(false);
            }
        } else if (mode == 12) {
            engine.onSetKeyboardPredictiveTextDisable(keyboardPredictive);
        }

        resetScaleHandler();

        // The only caller passes true, so the application listener hears each engine mode change
        // after all local adjustments.
        if (notifyListener && modeListener != null) {
            modeListener.onModeChanged(currentMode);
        }
    }
}
