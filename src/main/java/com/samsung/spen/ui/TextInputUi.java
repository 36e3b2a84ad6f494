/*
 * Adapts text-box requests to a TextBoxCallback. Hiding the input method and setting the default
 * text-box size are forwarded to the callback, while screen locking changes the touchable flag on
 * the hosting Activity's window.
 */
package com.samsung.spen.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.spen.callback.TextBoxCallback;
import com.samsung.spen.canvas.CanvasState;
import com.samsung.spen.core.engine.CanvasEngine;
import com.samsung.spen.sobject.SObjectFinder;

public class TextInputUi implements UiController {

	private Context context = null;
	private TextBoxCallback uiHost = null;

	/**
	 * Only the context is kept; the library id, input method id and background layout are not
	 * stored.
	 */
	public TextInputUi(Context context, int textLibId, int imeId, ViewGroup backgroundTextLayout) {
		this.context = context;
	}

	@Override
	public void initialize(CanvasState stateHandler,
			SObjectFinder sobjectFinder, CanvasEngine canvasEngine,
			TextBoxCallback uiManager, HoverManager hoverManager) {
		// Must run before hideIme or setTextBoxSize, which dereference uiHost without a null
		// check.
		uiHost = uiManager;
	}

	@Override
	public void setScreenLocked(boolean lock) {
		// A null context makes this a no-op, and a context that is not an Activity only logs an
		// error.
		if (context != null) {
			if (context instanceof Activity) {
				Window mWindow = ((Activity) context).getWindow();
				if (mWindow != null) {
					if (!lock) {
						mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					} else {
						mWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					}
				}
			} else {
				Log.e("UIManager", "Context is not a Activity!!!");
			}
		}
	}

	@Override
	public void hideIme() {
		uiHost.onHideIME();
	}

	@Override
	public void setTextBoxSize(int windowWidth, int windowHeight) {
		uiHost.onSetTextBoxDefaultSize(windowWidth, windowHeight);
	}
}
