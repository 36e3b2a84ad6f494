/*
 * Wraps a Guava EventBus for the drawing canvas and defines the event types posted on it. It also
 * holds helpers that pass object and initialization callbacks to listeners kept on the CanvasView.
 * Most event constructors keep none of their arguments, so subscribers can tell events apart only
 * by class, grouped under abstract bases such as SettingChangedEvent or ObjectEvent. post hands
 * any object to the bus, which delivers it on the calling thread to handlers whose parameter type
 * matches the event or one of its supertypes. The forwarding helpers read canvasView, so
 * setCanvasView has to run before them.
 */
package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Looper;
import android.text.Layout;
import android.view.View;

import com.google.common.eventbus.EventBus;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * it is related to EventBus
 * 
 */
class EventBusManager {
	/**
	 * Null until setCanvasView is called; the object and stroke helpers treat null as having no
	 * listener to notify.
	 */
	CanvasView canvasView;
	EventBus eventBus;

	public EventBusManager() {
		eventBus = new EventBus();
		// Registers this manager with its own bus, so any subscriber methods on it receive the
		// events posted through post.
		eventBus.register(this);
	}

	public void post(Object event) {
		// Delivery is synchronous: every matching handler has run before this call returns.
		eventBus.post(event);
	}

	public void setCanvasView(CanvasView canvasView) {
		this.canvasView = canvasView;
	}

	public void setSettingView(AbstractSettingView settingView) {
	}

	/**
	 * Event types are inner, non-static classes, so each instance needs an enclosing manager, e.g.
	 * manager.new OnFillingSettingViewShow(true).
	 */
	public class OnFillingSettingViewShow extends SettingViewShowEvent {
		public OnFillingSettingViewShow(boolean isUp) {
		}
	}

	public class OnEraserSettingViewShow extends SettingViewShowEvent {
		public OnEraserSettingViewShow(boolean isUp) {
		}
	}

	public class OnPenSettingViewShow extends SettingViewShowEvent {
		public OnPenSettingViewShow(boolean isUp) {
		}
	}

	public class OnTextSettingViewShow extends SettingViewShowEvent {
		public OnTextSettingViewShow(boolean isUp) {
		}
	}

	public class OnPenWidthChanged extends SettingChangedEvent {
		public OnPenWidthChanged(int width) {
		}
	}

	public class OnPenAlphaChanged extends SettingChangedEvent {
		public OnPenAlphaChanged(int alpha) {
		}
	}

	public class OnPenColorChanged extends SettingChangedEvent {
		public OnPenColorChanged(int color) {
		}
	}

	public class OnPenTypeChanged extends SettingChangedEvent {
		public OnPenTypeChanged(int penType) {
		}
	}

	public class OnFillingColorChanged extends SettingChangedEvent {
		public OnFillingColorChanged(int color) {
		}
	}

	public class OnModulationChanged extends SettingChangedEvent {
		public OnModulationChanged(int modulation) {

		}
	}

	public class OnCursiveChanged extends SettingChangedEvent {
		public OnCursiveChanged(int cursive) {

		}
	}

	public class OnDummyChanged extends SettingChangedEvent {
		public OnDummyChanged(int dummy) {

		}
	}

	public class OnEraserWidthChanged extends SettingChangedEvent {
		public OnEraserWidthChanged(int eraserWidth) {

		}
	}

	public class OnTextFontChanged extends SettingChangedEvent {
		public OnTextFontChanged(String fontName) {

		}
	}

	public class OnSustenanceChanged extends SettingChangedEvent {
		public OnSustenanceChanged(int Sustenance) {

		}
	}

	public class OnBeautifyStyleChanged extends SettingChangedEvent {
		public OnBeautifyStyleChanged(int beautifyStyle) {

		}
	}

	public class OnBeautifyFillStyleChanged extends SettingChangedEvent {
		public OnBeautifyFillStyleChanged(int beautifyFillStyle) {

		}
	}

	public class OnClearAll extends SettingChangedEvent {
		public OnClearAll(boolean askDlg) {

		}
	}

	public class OnTextSizeChanged extends SettingChangedEvent {
		public OnTextSizeChanged(int textSize) {

		}
	}

	public class OnTextColorChanged extends SettingChangedEvent {
		public OnTextColorChanged(int color) {

		}
	}

	public class OnTextTypeChanged extends SettingChangedEvent {
		public OnTextTypeChanged(int textType) {

		}
	}

	public class OnTextAlignmentChanged extends SettingChangedEvent {
		public OnTextAlignmentChanged(Layout.Alignment align) {

		}
	}

	public class OnTextAlignmentChangedByTSI extends SettingInfoChangedEvent {
		public OnTextAlignmentChangedByTSI(Layout.Alignment align) {

		}
	}

	public class OnPenWidthChangedByPSI extends SettingInfoChangedEvent {
		public OnPenWidthChangedByPSI(int penType, int penWidth) {

		}
	}

	public class OnPenAlphaChangedByPSI extends SettingInfoChangedEvent {
		public OnPenAlphaChangedByPSI(int penType, int penAlpha) {

		}
	}

	public class OnPenColorChangedByPSI extends SettingInfoChangedEvent {
		public OnPenColorChangedByPSI(int penType, int penColor) {
		}
	}

	public class OnPenTypeChangedByPSI extends SettingInfoChangedEvent {
		public OnPenTypeChangedByPSI(int penType) {

		}

	}

	public class OnBeautifyStyleParamChangedByPSI extends SettingInfoChangedEvent {
		public OnBeautifyStyleParamChangedByPSI(int beautifyLineStyle, int beautifyLength) {
		}
	}

	public class OnBeautifyEffectParamsChangedByPSI extends SettingInfoChangedEvent {
		public OnBeautifyEffectParamsChangedByPSI(int roughness, int transparency) {

		}
	}

	public class OnEraserWidthChangedByPSI extends SettingInfoChangedEvent {
		public OnEraserWidthChangedByPSI(int eraserWidth) {
		}
	}

	public class OnFillingColorChangedByFSI extends SettingInfoChangedEvent {
		public OnFillingColorChangedByFSI(int filingColor) {
		}
	}

	public class OnTextSizeChangedByTSI extends SettingInfoChangedEvent {
		public OnTextSizeChangedByTSI(int textSize) {
		}
	}

	public class OnTextColorChangedByTSI extends SettingInfoChangedEvent {
		public OnTextColorChangedByTSI(int textColor) {
		}
	}

	public class OnTextTypeChangedByTSI extends SettingInfoChangedEvent {
		public OnTextTypeChangedByTSI(int textType) {
		}
	}

	public class OnTextFontChangedByTSI extends SettingInfoChangedEvent {
		public OnTextFontChangedByTSI(String font) {
		}
	}

	public class OnBeautifyStyleIdChangedByPSI extends SettingInfoChangedEvent {
		public OnBeautifyStyleIdChangedByPSI(int effectid) {
		}
	}

	/**
	 * A separate base from SettingChangedEvent, so a handler subscribed to one base type does not
	 * receive events of the other.
	 */
	public abstract class SettingInfoChangedEvent {
	}

	public abstract class VideoEvent {

	}

	public class onDropperModeEnabled extends dropperModeEnabledEvent {
		public onDropperModeEnabled(boolean enabled) {
		}
	}

	public class DropperColorChangeEvent {
		public DropperColorChangeEvent(int currentColor) {
		}
	}

	public abstract class dropperModeEnabledEvent {
	}

	public class onVideoObjectPlay extends VideoEvent {
		/**
		 * Play Video Object
		 */
		public onVideoObjectPlay(ObjectInfo object) {
		}
	}

	public abstract class MatrixChangeEvent {
	}

	public class OnMatrixChanged extends MatrixChangeEvent {

		public OnMatrixChanged(Matrix newMatrix) {

		}
	}

	public class OnMatrixChangedByScrollbar extends MatrixChangeEvent {

		public OnMatrixChangedByScrollbar(Matrix newMatrix) {

		}
	}

	public class OnMatrixChangeEnd extends MatrixChangeEvent {

		public OnMatrixChangeEnd() {
			super();
		}
	}

	public class OnOutOfMemory {
	}

	public class OutOfMemoryEvent {

	}

	public abstract class OrientationChangedEvent {

	}

	public class OnOrientationChanged extends OrientationChangedEvent {

		public OnOrientationChanged(boolean isLandscape) {

		}

	}

	public abstract class ColorChangedEvent {
	}

	public class PickerColorChangedEvent extends ColorChangedEvent {
		public PickerColorChangedEvent(int r, int g, Point p, boolean userTouch) {
		}
	}

	public class SelectColorChangedEvent extends ColorChangedEvent {
		public SelectColorChangedEvent(int r, int g, int b) {
		}
	}

	public abstract class ObjectEvent {
	}

	public class OnObjectChanged extends ObjectEvent {
		public OnObjectChanged(ObjectInfo sdObject, boolean createUndo, boolean createUndoRect) {
		}
	}

	public class OnObjectSelected extends ObjectEvent {
		public OnObjectSelected(ObjectInfo sdObject, boolean selected) {
		}
	}

	public class OnObjectDeleted extends ObjectEvent {
		public OnObjectDeleted(ObjectInfo sdObject, boolean all, boolean showAlert, boolean createUndo,
				boolean createUndoRect) {
		}

	}

	public class onPenSettingViewExpanded extends ExpandEvent {
		public onPenSettingViewExpanded(boolean expanded) {
		}
	}

	public abstract class ExpandEvent {
	}

	public class OnScaleEdged extends ScaleEvent {
		public OnScaleEdged(int edge, float scaleZoom) {
		}
	}

	public class OnChangeScale extends ScaleEvent {
		public OnChangeScale(Matrix newMatrix) {
		}
	}

	public class InvalidateCanvasView extends ScaleEvent {
	}

	public abstract class ScaleEvent {
	}

	public class HistoryChangeEvent {
		public HistoryChangeEvent(boolean isUndoEmpty, boolean isRedoEmpty) {
		}
	}

	public class SelectPresetItem extends PresetEvent {
		public SelectPresetItem(int position) {
		}
	}

	public class DeletePresetItem extends PresetEvent {
		public DeletePresetItem(int position) {
		}
	}

	public class NotifyDataChanged extends PresetEvent {
		public NotifyDataChanged(int size) {
		}
	}

	public class SelectedPresetItem extends PresetEvent {
		public SelectedPresetItem(int position) {

			// Works because the class is inner: building this event writes the enclosing manager's
			// field, whether or not the event is ever posted.
			selectedPresetIndex = position;

		}
	}

	/**
	 * Written only by the SelectedPresetItem constructor and starts at 0.
	 */
	private int selectedPresetIndex;

	public class LongPressEvent {
		public LongPressEvent(float newX, float newY) {

		}
	}

	public abstract class PresetEvent {
	}

	public class OnObjectClearAll extends ObjectEvent {
		public OnObjectClearAll(boolean createUndo) {
		}
	}

	public abstract class SettingViewShowEvent {

	}

	public abstract class SettingChangedEvent {

	}

	public class ModeChangedEvent {
		public ModeChangedEvent(int mode) {

		}
	}

	// Runs the task on the UI thread; from other threads waits at most 500 ms for it to finish.
	protected void runOnUiThread2(View view, final Runnable runnable) {
		// With no view there is nothing to post to, so the task is skipped, not run inline.
		if (view == null) {
			return;
		}

		// On the main thread the task runs at once, since posting and then waiting on this same
		// thread would block until the timeout.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			runnable.run();
		} else {

			// Zero permits make tryAcquire block until the posted task releases one.
			final Semaphore semaphore = new Semaphore(0);
			view.post(new Runnable() {

				@Override
				public void run() {
					runnable.run();
					// Released only after run returns normally, so a task that throws leaves the
					// caller waiting the full 500 ms.
					semaphore.release();
				}
			});

			try {
				// The boolean result is not checked, so after a timeout the caller goes on while
				// the task may still run later on the main thread.
				semaphore.tryAcquire(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; it is only logged, and the task may still run.
				ErrorLogger.log("EventBusManager runOnUiThread(View, final Runnable) InterruptedException");
			}
		}
	}

	/**
	 * Returns quietly when there is no canvas or no listener.
	 */
	public void onObjectInserted(ObjectInfo obj, boolean undo, boolean selected, boolean force) {
		if (this.canvasView == null || this.canvasView.objectListener == null) {
			return;
		}

		// Both overloads are called in turn, so the listener sees the three-argument and then the
		// four-argument callback for the same insertion.
		this.canvasView.objectListener.onObjectInserted(obj, undo, selected);
		this.canvasView.objectListener.onObjectInserted(obj, undo, selected, force);
	}

	public boolean onStrokeInserting(StrokeInfo info) {

		// With no listener the answer is false, the same as a listener that declined the stroke.
		if (this.canvasView == null || this.canvasView.objectListener == null) {
			return false;
		}

		// The listener's boolean is passed back to the caller unchanged.
		return this.canvasView.objectListener.onStrokeInserting(info);
	}

	public void initializeFinishEvent() {

		// canvasView is dereferenced without a null check, so setCanvasView must be called before
		// this method; both finish listeners are notified when set.
		if (this.canvasView.initializeFinishListener != null) {
			this.canvasView.initializeFinishListener.onFinish();

		}

		if (this.canvasView.onInitializeFinishListener != null) {
			this.canvasView.onInitializeFinishListener.onFinish();
		}
	}

}
