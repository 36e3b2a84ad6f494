/*
 * Defines how canvas touch handling is wired. initialize supplies the engine, UI controller,
 * setting view, canvas state, input callback, object finder and replay controller. The setters
 * attach history, mode, extra and pen touch listeners, toggle multi-touch, and name the view whose
 * events are accepted.
 */
package com.samsung.spen.ui;

import android.view.View;

import com.samsung.spen.callback.HoverCallback;
import com.samsung.spen.canvas.CanvasState;
import com.samsung.spen.core.engine.CanvasEngine;
import com.samsung.spen.sobject.SObjectFinder;
import com.samsung.spen.video.VideoController;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

public interface TouchEventHandler {
	void initialize(CanvasEngine canvasEngine, UiController uiManager,
			SettingViewManager settingView, CanvasState canvasState,
			HoverCallback inputDevice, SObjectFinder sobjectFinder, VideoController history);
	void setHistoryListeners(HistoryUpdateListener historyListener, SCanvasModeChangedListener modeListener);
	void setExtraTouchListener(View.OnTouchListener extraTouchListener);
	void setSPenTouchListener(SPenTouchListener spenTouchListener);
	void setMultiTouchEnabled(boolean enable);
	void setCanvasView(SCanvasView currentView);
}
