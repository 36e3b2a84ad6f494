/*
 * Declares pen stroke and eraser settings; the two setters returning boolean report whether the
 * engine accepted the value.
 */
package com.samsung.spen.canvas;

import com.samsung.spen.settings.SettingStrokeInfo;

public interface PenOptions {

    boolean setStrokeInfo(SettingStrokeInfo strokeInfo);
    boolean setPenSetting(int penOption, float value, int type);
    boolean isEnabledFlag();
    void setEraserCursorVisible(boolean enable);
}
