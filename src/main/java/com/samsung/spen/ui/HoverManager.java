/*
 * Declares the contract for pen hover handling. An implementation is wired once through initialize
 * with the canvas engine, setting-view manager, canvas state, hover callback and object finder. It
 * then takes listeners and pen settings, answers whether a hover distance or tool type qualifies,
 * and can reset a pen or release hover.
 */
package com.samsung.spen.ui;

import android.graphics.drawable.Drawable;

import com.samsung.spen.callback.HoverCallback;
import com.samsung.spen.canvas.CanvasState;
import com.samsung.spen.core.engine.CanvasEngine;
import com.samsung.spen.sobject.SObjectFinder;
import com.samsung.spensdk.applistener.CustomHoverPointerSettingListener;
import com.samsung.spensdk.applistener.SPenHoverListener;

public interface HoverManager {
	void hoverRelease();
	void initialize(CanvasEngine canvasEngine, SettingViewManager uiManager,
			CanvasState canvasState, HoverCallback inputDevice, SObjectFinder sobjectFinder);
	void setPenHoverListener(SPenHoverListener hoverListener);
	void setHDListener(CustomHoverPointerSettingListener customListener);

	void setPen(SPenHoverListener hoverListenerPen, int pointerButton, int dpi, Drawable pointerIcon, CustomHoverPointerSettingListener customHoverListener);
	boolean hoverIsDistanceValid(float dist);
	void resetPen(int pen);
	boolean checkToolType(int toolType);
}
