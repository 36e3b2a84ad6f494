/*
 * Routes canvas touches to listeners, panning and fill operations. initialize stores the
 * collaborators and registers touchListener with the input callback, so it must run before
 * setMultiTouchEnabled, which also calls that callback. For each event the listener filters out
 * foreign views and pinned setting views, notifies the extra and pen listeners, and ends any
 * showing replay on touch-down. It then pans the canvas for finger or keep-moving pan input, and
 * in filling mode consumes events and fills on touch-down. Side-button and drag state persist
 * inside the listener between events.
 */
package com.samsung.spen.ui;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spen.callback.HoverCallback;
import com.samsung.spen.canvas.CanvasState;
import com.samsung.spen.core.engine.CanvasEngine;
import com.samsung.spen.sobject.SObjectFinder;
import com.samsung.spen.video.VideoController;
import com.samsung.spen.lib.input.SPenEvent;
import com.samsung.spen.lib.input.SPenLibrary;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

public class TouchEventManager implements TouchEventHandler {
	private CanvasEngine canvasEngine = null; // Essential
	private SettingViewManager settingView = null; // Essential
	private CanvasState modeState = null; // Essential
	private HoverCallback inputDevice = null; // Essential
	private SObjectFinder viewport = null; // Essential
	private VideoController history = null; // Essential

	private View.OnTouchListener extraTouchListener = null; // Non-Essential
	private SPenTouchListener spenTouchListener = null; // Non-Essential

	private HistoryUpdateListener historyListener = null;
	private SCanvasModeChangedListener modeListener = null;

	/**
	 * Event time in milliseconds below which filling-mode touch-downs are swallowed.
	 */
	private float lastFillTime = 0;

    /**
     * When true, each event is decoded into an SPenEvent before the pen listener runs.
     */
    private boolean multiTouch = false;

	/**
	 * Until setCanvasView sets this, onTouch rejects every event, because no view equals null.
	 */
	private SCanvasView canvasView = null;

	public TouchEventManager(Context context) {
	}

	@Override
	public void initialize(CanvasEngine canvasEngine,
			UiController uiManager, SettingViewManager settingView, CanvasState canvasState, HoverCallback inputDevice, SObjectFinder sobjectFinder, VideoController history) {
		this.canvasEngine = canvasEngine;
		this.settingView = settingView;
		this.modeState = canvasState;
		this.inputDevice = inputDevice;
		this.viewport = sobjectFinder;
		this.history = history;

		// Touches only start arriving once this registration is made.
		inputDevice.onSetOnTouchListener(touchListener);
	}

	@Override
	public void setExtraTouchListener(View.OnTouchListener extraTouchListener) {
		this.extraTouchListener = extraTouchListener;
	}

	@Override
	public void setSPenTouchListener(SPenTouchListener spenTouchListener) {
		this.spenTouchListener = spenTouchListener;
	}

	@Override
	public void setHistoryListeners(HistoryUpdateListener historyListener, SCanvasModeChangedListener modeListener) {
		this.historyListener = historyListener;
		this.modeListener = modeListener;
	}

	@Override
	public void setCanvasView(SCanvasView view) {
		canvasView = view;
	}

	@Override
	public void setMultiTouchEnabled(boolean enable) {
        multiTouch = enable;
        inputDevice.onSetEnableMultiTouch(enable);
	}

	/**********************************************************************
	 * Touch event
	 **********************************************************************/

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		private boolean sideButtonDown = false;
		private boolean touchDown = false;
		private float touchPreX = 0;
		private float touchPreY = 0;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Events for any view other than canvasView return false, unhandled.
			if( !view.equals(canvasView) )
			{
			    Log.w(TAG, "Skip");
			    return false;
			}

			// While the setting view is pinned and showing, a touch only closes it and is
			// consumed; nothing else sees that touch.
			if ((settingView.isClosable() == false) && (settingView.isVisible())) {
				settingView.closeSettingView();
				Log.w(TAG, "SettingView is closed by pin-up state");
				return true;
			}

			boolean ret = false;
			SPenEvent spenEvent = null;

			// The extra listener runs first and its result seeds ret, which later branches may OR
			// into or overwrite.
			if (extraTouchListener != null)
				ret = extraTouchListener.onTouch(view, event);

            if (multiTouch) spenEvent = SPenLibrary.getEvent(event);

			if (spenTouchListener != null) {
				// Decoded lazily, so the decoding cost is paid only when some consumer needs it.
				if (spenEvent == null) spenEvent = SPenLibrary.getEvent(event);

				// Only the first matching kind is reported, and an event that is none of finger,
				// pen or eraser reaches no per-kind callback.
				if (spenEvent.isFinger()) {
					ret |= spenTouchListener.onTouchFinger(view, event);
				} else if (spenEvent.isPen()) {
					ret |= spenTouchListener.onTouchPen(view, event);
				} else if (spenEvent.isEraserPen()) {
					ret |= spenTouchListener.onTouchPenEraser(view, event);
				}

				// for side button event
				boolean bCurrentDown = spenEvent.isSideButtonPressed();
				// Down and up fire only when the pressed state changes between consecutive events;
				// for example pressed, pressed, released yields one down and then one up.
				if (sideButtonDown == false && bCurrentDown) {
					spenTouchListener.onTouchButtonDown(view, event);
				} else if (sideButtonDown && (bCurrentDown == false)) {
					spenTouchListener.onTouchButtonUp(view, event);
				}
				sideButtonDown = bCurrentDown;
			}

			int action = event.getAction();
			int touchCount = event.getPointerCount();

			// Release replay
			if (action == MotionEvent.ACTION_DOWN && history.isShowing()) {
				history.release();
				historyListener.onHistoryChanged(true, true);

				if (modeListener != null) {
				    modeListener.onModeChanged(modeState.getMode());
				}

				return true;
			}

			// Get current mode for touch-event
			int mode = modeState.getMode();
			boolean isMovingMode = modeState.isMovingMode();
			boolean isKeepMovingPan = modeState.isKeepMovingPan();
			boolean isFingerAction = false;

			// Get correct action type - finger or pen
            if (multiTouch && mode != 1) {
                if (spenEvent == null) {
                    spenEvent = SPenLibrary.getEvent(event);
                }

			    isFingerAction = spenEvent.isFinger();
			}

			// handle finger event - moving canvas
			if ((isMovingMode && isKeepMovingPan) || isFingerAction) {
				// A single-finger drag pans by the delta from the previous point, so moving from
				// (100,200) to (110,195) pans by (10,-5); a second pointer clears touchDown, so
				// the next move only re-seeds the point.
				if (touchCount == 1) {
					if (action == MotionEvent.ACTION_DOWN) {
						touchPreX = event.getX();
						touchPreY = event.getY();
						touchDown = true;

						if(isFingerAction) {
						    // In moving mode ret is left as it is; otherwise the finger-down is
						    // consumed.
						    if (isMovingMode == false)
						        ret = true;

							viewport.onFingerDown();
						}
					} else if (action == MotionEvent.ACTION_MOVE) {
						float x = event.getX();
						float y = event.getY();

						if (touchDown == true) {

							modeState.panCanvas(x - touchPreX, y - touchPreY, false);

						} else {
							// A move with no tracked down starts tracking without panning.
							touchDown = true;
						}

						touchPreX = x;
						touchPreY = y;
					} else if (action == MotionEvent.ACTION_UP) {
						Log.i(TAG, "TOUCH_DEBUG SingleTouch - UP");

						if (touchDown == true) {
							modeState.panCanvas(0, 0, false);
						} else {
							Log.i(TAG, "TOUCH_DEBUG SingleTouch - Passing Message");
						}
					}
				} else {
					touchDown = false;
				}
			}

			// filling mode (14): consume events, fill on touch down
			if (mode == 14
					&& !modeState.isColorPickerMode()
					&& ((isMovingMode && isKeepMovingPan) == false) 
					&& (isFingerAction == false)) {
				if (action != MotionEvent.ACTION_DOWN) {
					Log.w(TAG, "Event consuming on filling mode!");
					return true;
				}

				// For example, a down at 1000 ms whose fill took 40 ms sets the threshold to 1040,
				// so a down stamped 1030 is dropped.
				if ((float)event.getEventTime() < lastFillTime) {
					Log.w(TAG, "Event consuming for filling!");
					return true;
				}

				long timePreFilling = System.currentTimeMillis();
				boolean ifRet = canvasEngine.fillAt((MotionEvent)event);
				// A failed fill leaves lastFillTime unchanged but still consumes the event.
				if (ifRet == false) {
					Log.e(TAG, "Invalid filling position!");
					return true;
				}
				long fillTime = System.currentTimeMillis() - timePreFilling;
				lastFillTime = event.getEventTime() +fillTime;

				ret = true;
			}

			return ret;
		}

	};

	private final static String TAG = "TouchEventManager";
}
