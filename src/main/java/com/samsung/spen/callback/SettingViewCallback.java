/*
 * Declares the contract for a setting view. It is built from a JSON file name and resource maps,
 * attached to given ViewGroups, switched to a dialog form placed by touch position, resized and
 * closed. Callers can read back its fill, stroke and text settings, sizes and preset count, and
 * register change and show listeners. Most methods return a boolean status whose meaning is left
 * to the implementer.
 */
package com.samsung.spen.callback;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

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

/*
 * Callbacks for creating, showing and querying the setting view.
 */
public interface SettingViewCallback {

    /**
     * imageMap maps String keys to Integer values and sslFileMap maps String keys to String
     * values. Both are declared as HashMap, so a caller holding another Map type has to copy it
     * into a HashMap first.
     */
    public boolean onCreateSettingView(Context context, String jsonFilename, HashMap<String, Integer> imageMap,
            HashMap<String, String> sslFileMap);

    public boolean onSetSettingView(ViewGroup settingView, ViewGroup relativeRootView);

    public boolean onSetSettingViewDialogType(boolean dialogType);

    /**
     * Takes the touch position and the last button as plain ints rather than as a MotionEvent.
     */
    public boolean onSetSettingViewDialogTypePosition(int touchX, int touchY, int lastButton);

    public boolean onSetSettingViewSizeOption(int portraitHeight, int landScapeHeight);

    public boolean onSetSettingViewPresetCustomDelete(boolean enable);

    public boolean onCloseSettingView();

    public boolean onIsSettingViewVisible();

    public ViewGroup onGetSettingView();

    public SettingFillingInfo onGetSettingViewFillingInfo();

    public SettingStrokeInfo onGetSettingViewStrokeInfo();

    public SettingTextInfo onGetSettingViewTextInfo();

    public int onGetSettingViewWidth();

    public int onGetSettingViewHeight();

    public int onGetSettingViewPresetNum();

    public void onSetPenSettingViewHeight(int height);

    public void onSetOnSettingViewPresetChangeListener(SettingPresetChangeListener listener);

    /**
     * Returns the shared-preference data packed into an Android Bundle.
     */
    public Bundle onGetSettingViewSharedPreferencesInfo();

    public void onSetOnSCanvasLayoutPenEraserSettingListener(SettingStrokeChangeListener listener);

    public void onSetOnSCanvasLayoutFillingSettingListener(SettingFillingChangeListener listener);

    public void onSetOnSCanvasLayoutTextSettingListener(SettingTextChangeListener listener);

    public void onSetOnSCanvasLayoutSettingViewChangeListener(SettingViewChangeListener listener);

    public void onSetOnSCanvasLayoutSettingViewShowListener(SettingViewShowListener listener);

}
