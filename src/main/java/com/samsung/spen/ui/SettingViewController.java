/*
 * Bridges the setting-view API onto a SettingViewCallback host, and nearly every getter and setter
 * forwards straight to that host. The class itself keeps the view containers, the resource maps,
 * the dialog flag and four dialog positions until updateSettingView pushes them across. initialize
 * must run before any other call, because it sets the host that the forwarding methods
 * dereference. createSettingView stores its arguments and then calls updateSettingView, which asks
 * the host to build the view or hands it an existing one, then applies the start visibility and
 * either the dialog positions or container placement. The closable flag never reaches the host.
 */
package com.samsung.spen.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.spen.callback.SettingViewCallback;
import com.samsung.spen.core.engine.SdkResources;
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

public class SettingViewController implements SettingViewManager {
    private Context context = null;
    private SettingViewCallback host = null;
    private String resourcePath = null;

    /**
     * Set only by createSettingView; until then updateSettingView skips creation and placement.
     */
    private ViewGroup container = null;
    private ViewGroup parent = null;
    private ViewGroup settingView = null;
    /**
     * Both maps start empty, but createSettingView replaces them with the caller's maps, which may
     * be null; only the string map is null-checked before use.
     */
    private HashMap<String,Integer> intValues = new HashMap<String,Integer>();
    private HashMap<String,String> stringValues = new HashMap<String,String>();

    /**
     * Chooses the size option updateSettingView sends for type 2: 0 when true, 1 when false.
     */
    private boolean startVisible = true;
	/**
	 * Read by the touch handler, which closes a visible setting view on any canvas touch while
	 * this is false.
	 */
	private boolean closable = true;

    // view type
    private boolean dialogType = false;
    /**
     * -1 marks an unset coordinate, and a slot reaches the host only when both its X and Y differ
     * from -1; for example setDialogPosition(2, 0, -1) leaves slot 2 unsent.
     */
    private int pos1X = -1;
    private int pos1Y = -1;
    private int pos2X = -1;
    private int pos2Y = -1;
    private int pos3X = -1;
    private int pos3Y = -1;
    private int pos4X = -1;
    private int pos4Y = -1;

    /**
     * Only stores its arguments; there is no host until initialize runs.
     */
    public SettingViewController(Context context, String resourcePath, boolean visible) {
        this.context = context;
        this.resourcePath = resourcePath;
        this.startVisible = visible;
    }

    @Override
    public void initialize(HoverManager hoverManager, TouchEventHandler touchManager, SettingViewCallback stateManager) {
        // Only the callback is kept; the hover and touch managers passed in are not stored.
        host = stateManager;
    }

    @Override
	public boolean createSettingView(ViewGroup container, ViewGroup parent, ViewGroup settingView,
			HashMap<String, Integer> resInt, HashMap<String, String> resStr) {
        // The caller's maps replace the current ones wholesale rather than being merged into them.
        this.intValues = resInt;
        this.stringValues = resStr;

        this.container = container;
        this.parent = parent;

        this.settingView = settingView;

		// updateSettingView has no path that returns false, so this always reports success.
		return updateSettingView();
	}

    /**
     * updateSettingView()
     * - Applies the stored container and settingView to the host.
     * */
    public boolean updateSettingView() {
        if (stringValues != null) {
            // If the key is missing, get returns null and that null is passed on to SdkResources.
            String resPath = stringValues.get("R.string.sdk_resource_path");
            SdkResources.setResourcePath(resPath);
        }

        // Without a container nothing is created or placed; only an existing settingView is handed
        // to the host at the end.
        if (container != null) {

            // Get settingView from host
            if (settingView == null) {
                // If the host reports failure, settingView stays null; the dialog and visibility
                // steps still run, but the container attach and the final hand-off are skipped.
                if (host.onCreateSettingView(context, resourcePath, intValues, stringValues)) {
                    settingView = host.onGetSettingView();
                }
            }
            else {
                // A caller-supplied view is handed to the host here and again at the end of the
                // method.
                host.onSetSettingView(settingView, parent);
            }

            // Set status
			if (startVisible) {
				// Type 2 passes isValidPosition, so this call always reaches the host.
				setSizeOption(2, 0);
			} else {
				setSizeOption(2, 1);
			}
            // The host always receives the dialog flag; after that it gets either the stored
            // positions or the view is attached to the container, never both.
            host.onSetSettingViewDialogType(dialogType);
            if (dialogType) {
                if (pos1X != -1 && pos1Y != -1) host.onSetSettingViewDialogTypePosition(1, pos1X, pos1Y);
                if (pos2X != -1 && pos2Y != -1) host.onSetSettingViewDialogTypePosition(2, pos2X, pos2Y);
                if (pos3X != -1 && pos3Y != -1) host.onSetSettingViewDialogTypePosition(3, pos3X, pos3Y);
                if (pos4X != -1 && pos4Y != -1) host.onSetSettingViewDialogTypePosition(4, pos4X, pos4Y);
            } else {
                // Checking existing children keeps repeated updates from adding the same view
                // twice, since ViewGroup.addView throws IllegalStateException for a child that
                // already has a parent.
                if(this.settingView != null && !containsView(this.container, this.settingView))
                    this.container.addView(settingView);
            }
        }

        if (settingView != null) {
            host.onSetSettingView(settingView, parent);
        }

        return true;
    }

    /**
     * Linear scan of direct children only, compared with equals; nested descendants are not found,
     * and a group with no children returns false.
     */
    boolean containsView(ViewGroup v, View view) {
        boolean bReturn = false;
        int nCount = v.getChildCount();
        View tempView = null;
        for(int i=0; i< nCount; i++)
        {
            tempView = v.getChildAt(i);
            if(tempView != null) 
            {
                if( tempView.equals(view) )
                {
                    bReturn = true;
                    break;
                }
            }
        }
        return bReturn;
    }

    @Override
    public boolean setDialogType(boolean dialog) {
        // Stored only; it takes effect at the next updateSettingView call.
        dialogType = dialog;

        return true;
    }

    @Override
    public boolean setDialogPosition(int pos, int x, int y) {
        // Slots 1 to 4 map to the four stored pairs, and any other slot returns false and changes
        // nothing; like the dialog flag, the values reach the host only on the next update.
        if(pos == 1) {
            pos1X = x;
            pos1Y = y;
        } else if(pos == 2) {
            pos2X = x;
            pos2Y = y;
        } else if(pos == 3) {
            pos3X = x;
            pos3Y = y;
        } else if(pos == 4) {
            pos4X = x;
            pos4Y = y;
        } else {
            return false;
        }

        return true;
    }

    @Override
    public boolean isVisible() {
        return host.onIsSettingViewVisible();
    }

    /**
     * Returns false for types outside 1 to 4 without consulting the host; otherwise it returns the
     * host's answer.
     */
    public boolean setSizeOption(int type, int sizeOption) {
        if(isValidPosition(type) == false)
            return false;

        return host.onSetSettingViewSizeOption(type, sizeOption);
    }

    @Override
    public boolean isClosable() {
    	return closable;
    }

    @Override
    public void setClosable(boolean pinUp) {
    	closable = pinUp;
    }

    @Override
    public boolean closeSettingView() {
        return host.onCloseSettingView();
    }

    @Override
    public int getWidth() {
        return host.onGetSettingViewWidth();
    }

    @Override
    public int getHeight() {
        return host.onGetSettingViewHeight();
    }

    @Override
    public SettingStrokeInfo getStrokeInfo() {
        return host.onGetSettingViewStrokeInfo();
    }

    @Override
    public void setPenSettingHeight(int height) {
        host.onSetPenSettingViewHeight(height);
    }

    @Override
    public SettingTextInfo getTextInfo() {
        return host.onGetSettingViewTextInfo();
    }

    @Override
    public SettingFillingInfo getFillingInfo() {
        return host.onGetSettingViewFillingInfo();
    }

    @Override
    public void setViewShowListener(SettingViewShowListener listener) {
        host.onSetOnSCanvasLayoutSettingViewShowListener(listener);
    }

    @Override
    public void setViewChangeListener(SettingViewChangeListener listener) {
        host.onSetOnSCanvasLayoutSettingViewChangeListener(listener);
    }

    SettingStrokeChangeListener strokeListener = null;
    @Override
    public void setStrokeChangeListener(SettingStrokeChangeListener listener) {
        // A non-null listener registers a separate inner listener object with the host, while null
        // clears the host's registration; the text, filling and preset setters below follow the
        // same pattern.
        strokeListener = listener;

        if (listener != null) {
            SettingStrokeChangeListener innerListener = new SettingStrokeChangeListener() {};
            host.onSetOnSCanvasLayoutPenEraserSettingListener(innerListener);
        }
        else {
            host.onSetOnSCanvasLayoutPenEraserSettingListener(null);
        }
    }

    SettingTextChangeListener textListener = null;
    @Override
    public void setTextChangeListener(SettingTextChangeListener listener) {
        textListener = listener;

        if (listener != null) {
            SettingTextChangeListener innerListener = new SettingTextChangeListener() {};
            host.onSetOnSCanvasLayoutTextSettingListener(innerListener);
        }
        else {
            host.onSetOnSCanvasLayoutTextSettingListener(listener);
        }
    }

    SettingFillingChangeListener fillingListener = null;
    @Override
    public void setFillingChangeListener(SettingFillingChangeListener listener) {
        fillingListener = listener;

        if (listener != null) {
            SettingFillingChangeListener innerListener = new SettingFillingChangeListener() {};
            host.onSetOnSCanvasLayoutFillingSettingListener(innerListener);
        }
        else {
            host.onSetOnSCanvasLayoutFillingSettingListener(listener);
        }
    }

    SettingPresetChangeListener presetListener = null;
    @Override
    public void setPresetChangeListener(SettingPresetChangeListener listener) {
        presetListener = listener;

        if (listener != null) {
            SettingPresetChangeListener innerListener = new SettingPresetChangeListener() {};
            host.onSetOnSettingViewPresetChangeListener(innerListener);
        }
        else {
            host.onSetOnSettingViewPresetChangeListener(listener);
        }
    }

    @Override
    public int getPresetNum() {
        return host.onGetSettingViewPresetNum();
    }

    @Override
    public boolean deleteCustomPreset(boolean delete) {
        return host.onSetSettingViewPresetCustomDelete(delete);
    }

    @Override
    public Bundle getSharedPreferencesInfo() {
        return host.onGetSettingViewSharedPreferencesInfo();
    }

    /**
     * Accepts exactly 1, 2, 3 and 4, so 0 or 5 returns false; setSizeOption relies on it to filter
     * types.
     */
    public static boolean isValidPosition(int pos) {
        if(pos != 1) {
            if(pos != 2) {
                if(pos != 3) {
                    if(pos != 4)
                        return false;
                }
            }
        }
        return true;
    }
}
