/*
 * Defines what a setting-view controller offers the canvas: one-time wiring through initialize and
 * view creation from containers and resource maps. It also covers listener registration for
 * presets, strokes, text, filling, showing and view changes, plus dialog placement, visibility,
 * closing, size queries, and preset and shared-preference lookups.
 */
package com.samsung.spen.ui;

import android.os.Bundle;
import android.view.ViewGroup;

import com.samsung.spen.callback.SettingViewCallback;
import com.samsung.spen.settings.SettingFillingInfo;
import com.samsung.spen.settings.SettingStrokeInfo;
import com.samsung.spen.settings.SettingTextInfo;
import com.samsung.spensdk.applistener.SettingFillingChangeListener;
import com.samsung.spensdk.applistener.SettingPresetChangeListener;
import com.samsung.spensdk.applistener.SettingStrokeChangeListener;
import com.samsung.spensdk.applistener.SettingTextChangeListener;
import com.samsung.spensdk.applistener.SettingViewChangeListener;
import com.samsung.spensdk.applistener.SettingViewShowListener;

import java.util.HashMap;

public interface SettingViewManager {
    /* Initializer */
    void initialize(HoverManager hoverManager, TouchEventHandler touchHandler, SettingViewCallback stateManager);
    /**
     * SettingViewController uses the first ViewGroup as the container it attaches the view to and
     * the second as the parent given to the host. It takes the third as an already-built setting
     * view, or null to have the host create one.
     */
    boolean createSettingView(ViewGroup settingFrame, ViewGroup headerContainer, ViewGroup footerContainer, HashMap<String, Integer> resInt, HashMap<String, String> resStr);

    /* Preset Change Listener */
    void setPresetChangeListener(SettingPresetChangeListener listener);

    /* Stroke Change Listener */
    void setStrokeChangeListener(SettingStrokeChangeListener listener);

    /* Text Change Listener */
    void setTextChangeListener(SettingTextChangeListener listener);

    /* Filling Change Listener */
    void setFillingChangeListener(SettingFillingChangeListener listener);

    /* View type */
    boolean setDialogType(boolean dialog);
    /**
     * SettingViewController accepts positions 1 to 4 and returns false for any other.
     */
    boolean setDialogPosition(int position, int x, int y);

    /* Get visible status */
    boolean isVisible();

    /* Set, reset or get closable status */
    void setClosable(boolean close);
    /**
     * While this is false, TouchEventManager closes a visible setting view on the next canvas
     * touch and consumes that touch.
     */
    boolean isClosable();

    /* Close SettingView */
    boolean closeSettingView();

    /* Get View Status */
    int getWidth();
    int getHeight();

    /* Set View sub-height */
    void setPenSettingHeight(int height);

    /* Get Information */
    SettingStrokeInfo getStrokeInfo();
    int getPresetNum();
    SettingTextInfo getTextInfo();
    SettingFillingInfo getFillingInfo();

    boolean deleteCustomPreset(boolean delete);
    Bundle getSharedPreferencesInfo();

    /* Show Listener */
    void setViewShowListener(SettingViewShowListener listener);

    /* View Change Listener */
    void setViewChangeListener(SettingViewChangeListener listener);
}
