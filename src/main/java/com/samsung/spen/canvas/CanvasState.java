/*
 * Declares the read side of the canvas view (matrix, scale, current mode and moving flags), plus
 * panning and the predictive-text switch.
 */
package com.samsung.spen.canvas;

import android.graphics.Matrix;

public interface CanvasState {

    Matrix getMatrix(boolean onlyMatrixInfo);
    boolean panCanvas(float x, float y, boolean flag);
    boolean isMovingMode();
    float getScale();
    boolean isKeepMovingPan();
    int getMode();
    boolean isColorPickerMode();
    void setKeyboardPredictiveDisable(boolean disable);
}
