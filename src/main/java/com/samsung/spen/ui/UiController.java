/*
 * Defines the text-box UI hooks: one-time wiring through initialize, then text-box sizing, screen
 * locking and hiding the input method.
 */
package com.samsung.spen.ui;

import com.samsung.spen.callback.TextBoxCallback;
import com.samsung.spen.canvas.CanvasState;
import com.samsung.spen.core.engine.CanvasEngine;
import com.samsung.spen.sobject.SObjectFinder;

public interface UiController {
	void initialize(CanvasState stateHandler, SObjectFinder sobjectFinder,
			CanvasEngine canvasEngine, TextBoxCallback uiManager,
			HoverManager hoverManager);

	void setTextBoxSize(int size, int st);

	void setScreenLocked(boolean lock);

	void hideIme();
}
