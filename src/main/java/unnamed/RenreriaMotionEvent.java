/*
 * Keeps the fields of an Android MotionEvent as plain fields that can be edited and turned back
 * into a MotionEvent. fromEvent and fromHistoricalEvent fill a new instance from the current
 * sample or from a historical one. action, actionIndex and pointerId may then be changed while
 * their initial values stay fixed, and toMotionEvent rebuilds an event from the edited fields with
 * MotionEvent.obtain. copy deep-copies the pointer arrays so edits to one instance leave the other
 * alone. Hover events use a center point kept in static fields that every instance shares.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Contains the important fields from a MotionEvent and can turn them
 * back into a MotionEvent.
 */
public class RenreriaMotionEvent {
	long downTime;
	long eventTime;
	final byte initialActionIndex;
	/**
	 * Set from the same value as action at construction and never changed; toMotionEvent uses
	 * action instead.
	 */
	final byte actionMasked;
	final int buttonState;
	final private int initialPointerId;
	int metaState;
	float xPrecision, yPrecision;

	int deviceId, edgeFlags, source, flags;


	//coordinates used for creating hover events.
	private static float centerX = -1, centerY = -1;
	public byte actionIndex;
	public byte action;
	public int pointerId;
	/**
	 * When non-zero, toMotionEvent uses it in place of buttonState; 0 keeps the original state.
	 */
	int buttonStateOverride;
	//not part of android's motion event
	boolean isDuplicate;
	boolean isStale;
	/**
	 * Indexed by pointer position, with pointerCoords parallel to it; getPointerCount takes its
	 * length.
	 */
	public MotionEvent.PointerProperties[] pointerProperties;
	public MotionEvent.PointerCoords[] pointerCoords;
	public static boolean debugEnabled = false;


	public RenreriaMotionEvent(MotionEvent e, long downTime, long eventTime, byte action, int metaState,
	                        int buttonState, float xPrecision, float yPrecision,
	                        int deviceId, int edgeFlags, int source, int flags,
	                        byte actionIndex, int pointerId, MotionEvent.PointerProperties[] pointerProperties,
	                        MotionEvent.PointerCoords[] points) {
		this.downTime = downTime;
		this.eventTime = eventTime; //can change
		this.actionMasked = action;
		this.action = action;
		this.initialActionIndex = actionIndex;
		this.actionIndex = actionIndex; //can change
		this.buttonState = buttonState;
		this.buttonStateOverride = 0;
		this.initialPointerId = pointerId;
		this.pointerId = pointerId;
		this.metaState = metaState;
		this.xPrecision = xPrecision;
		this.yPrecision = yPrecision;

		this.deviceId = deviceId;
		this.edgeFlags = edgeFlags;
		this.source = source;
		this.flags = flags;
		//the arrays are kept as given, not copied
		this.pointerProperties = pointerProperties;
		this.pointerCoords = points;
	}

	/**
	 * Copies the pointer properties and coordinates of the event into a new RenreriaMotionEvent.
	 */
	public static RenreriaMotionEvent fromEvent(MotionEvent e) {
		int pcount = e.getPointerCount();
		MotionEvent.PointerProperties[] pproperties = new MotionEvent.PointerProperties[pcount];
		for (int i = 0; i < pcount; i++) {
			pproperties[i] = new MotionEvent.PointerProperties();
			e.getPointerProperties(i, pproperties[i]);
		}
		MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[pcount];
		for (int i = 0; i < points.length; i++) {
			points[i] = new MotionEvent.PointerCoords();
			e.getPointerCoords(i, points[i]);
		}

		// The stored pointerId belongs to the pointer at the action index, not to pointer 0.
		return new RenreriaMotionEvent(e, e.getDownTime(), e.getEventTime(),
				(byte) e.getActionMasked(), e.getMetaState(), e.getButtonState(),
				e.getXPrecision(), e.getYPrecision(), e.getDeviceId(), e.getEdgeFlags(), e.getSource(), e.getFlags(),
				(byte) e.getActionIndex(), e.getPointerId(e.getActionIndex()),
				pproperties, points);
	}

	/**
	 * Works like fromEvent, but the coordinates and event time come from history sample
	 * historyIndex. Action, meta and button state, flags and down time come from the event as it
	 * is now.
	 */
	public static RenreriaMotionEvent fromHistoricalEvent(MotionEvent e, int historyIndex) {
		int pcount = e.getPointerCount();
		MotionEvent.PointerProperties[] pproperties = new MotionEvent.PointerProperties[pcount];
		for (int i = 0; i < pcount; i++) {
			pproperties[i] = new MotionEvent.PointerProperties();
			e.getPointerProperties(i, pproperties[i]);
		}
		MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[pcount];
		for (int i = 0; i < points.length; i++) {
			points[i] = new MotionEvent.PointerCoords();
			e.getHistoricalPointerCoords(i, historyIndex, points[i]);
		}

		return new RenreriaMotionEvent(e, e.getDownTime(), e.getHistoricalEventTime(historyIndex),
				(byte) e.getActionMasked(), e.getMetaState(), e.getButtonState(),
				e.getXPrecision(), e.getYPrecision(), e.getDeviceId(), e.getEdgeFlags(), e.getSource(), e.getFlags(),
				(byte) e.getActionIndex(), e.getPointerId(e.getActionIndex()),
				pproperties, points);
	}

	/**
	 * Sets the coordinates used for creating hover events.
	 */
	public static void setCenter(Point p) {
		// Small values are only logged; they are still stored.
		if (p.x < 20 || p.y < 20) {
			Log.e("RenreriaEvent", "Setting center coords with too small values " + p.toString());
		}
		centerX = p.x;
		centerY = p.y;
	}

	/**
	 * Creates a single stylus hover enter event at the hover center coordinates.
	 * Returns null if the event cannot be created.
	 */
	public static MotionEvent[] createHoverEvents(int buttonState, long evtTime) {
		int actionMasked = MotionEvent.ACTION_HOVER_ENTER;
		int pointerCount = 1;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerCount];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerCount];
		properties[0] = new MotionEvent.PointerProperties();

		properties[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
		coords[0] = new MotionEvent.PointerCoords();
		ensureCenter();
		coords[0].x = centerX;
		coords[0].y = centerY;

		MotionEvent[] hoverEvents = new MotionEvent[1];
		try {
			// Builds one stylus hover-enter event with both down time and event time set to
			// evtTime and a precision of 1. If obtain throws ArrayIndexOutOfBoundsException, the
			// method returns null instead of the array.
			hoverEvents[0] = MotionEvent.obtain(evtTime, evtTime, actionMasked, pointerCount,
					properties, coords,
					0, buttonState, 1.0f, 1.0f,
					0, 0, 20482, 0);
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return hoverEvents;
	}

	private void setPointerX(int n, float x) {
		this.pointerCoords[n].x = x;
	}

	/**
	 * The center fields start at -1, so until setCenter runs the hover point falls back to (50,
	 * 50). That fallback is written into the static fields and stays there.
	 */
	private static void ensureCenter() {
		if (centerX < 0 || centerY < 0) {
			Log.w("RenreriaEvent", "Hover coords not set");
			centerX = 50;
			centerY = 50;
		}
	}

	/**
	 * deep copy.
	 */
	public RenreriaMotionEvent copy() {
		int pcount = this.pointerProperties.length;
		MotionEvent.PointerProperties[] pproperties = new MotionEvent.PointerProperties[pcount];
		for (int i = 0; i < pcount; i++) {
			pproperties[i] = new MotionEvent.PointerProperties(this.pointerProperties[i]);
		}
		MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[pcount];
		for (int i = 0; i < points.length; i++) {
			points[i] = new MotionEvent.PointerCoords(this.pointerCoords[i]);
		}
		// The constructor gets the initial action, action index and pointer id, so the final
		// fields match the source. The edited values are then written over the mutable fields.
		RenreriaMotionEvent res = new RenreriaMotionEvent(null, downTime, eventTime, actionMasked, metaState,
				buttonState, xPrecision, yPrecision, deviceId, edgeFlags, source, flags,
				initialActionIndex, initialPointerId, pproperties, points);
		res.actionIndex = actionIndex;
		res.action = action;
		res.pointerId = pointerId;
		res.buttonStateOverride = buttonStateOverride;
		res.isDuplicate = this.isDuplicate;
		res.isStale = this.isStale;
		return res;
	}

	public void setActionIndex(byte actionIndex) {
		this.actionIndex = actionIndex;
	}

	public void setPointerY(int n, float y) {
		this.pointerCoords[n].y = y;
	}

	public void setPointerCoords(MotionEvent.PointerCoords newCoords, int sloc) {
		// Stores the given object itself, so later changes to it show up in this event.
		this.pointerCoords[sloc] = newCoords;
	}

	public byte getAction() {
		return action;
	}

	public void setAction(byte action) {
		this.action = action;
	}

	public void setPointerPosition(int i, PointF initialPosition) {
		setPointerX(i, initialPosition.x);
		setPointerY(i, initialPosition.y);
	}

	public float getPointerX(int i) {
		return pointerCoords[i].x;
	}

	public void setActionMove() {
		this.action = MotionEvent.ACTION_MOVE;
	}

	@Override
	public Object clone() {
		return copy();
	}

	public float getPointerY(int i) {
		return pointerCoords[i].y;
	}

	public int getPointerCount() {
		return pointerProperties.length;
	}

	public int getToolType(int n) {
		// An index past the end logs every pointer's id and tool type and returns -1 rather than
		// throwing.
		if (this.pointerProperties.length <= n) {
			Log.e("RenreriaEvent", "array index out of bounds " + n + "/" + this.pointerProperties.length);
			for (int i = 0; i < this.pointerProperties.length; i++) {
				Log.e("RenreriaEvent", "\t" + "id: " + this.pointerProperties[i].id + " tt: " + this.pointerProperties[i].toolType);

			}
			return -1;
		} else {
			return this.pointerProperties[n].toolType;
		}

	}

	public final byte getActionIndex() {
		return actionIndex;
	}

	public MotionEvent toMotionEvent() {
		int buttonState = this.buttonState;
		// Zero means no override, so the override can only force a non-zero button state.
		if (this.buttonStateOverride != 0) {
			buttonState = this.buttonStateOverride;
		}
		MotionEvent e = null;
		try {
			// obtain receives the packed action from getActionCode and the stored pointer arrays
			// themselves.
			e = MotionEvent.obtain(downTime, eventTime,
					getActionCode(), getPointerCount(), pointerProperties, pointerCoords,
					metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlags, source, flags);
		} catch (ArrayIndexOutOfBoundsException e1) {
			// After this log call the method returns null.
			GeometryUtil.logText("RenreriaEvent", null);
		}

		return e;
	}

	/**
	 * Turns the given pointer into a stylus and makes this a down event for it.
	 */
	public void setStylusPointer(int n) {
		// A lone pointer gets ACTION_DOWN and more pointers give ACTION_POINTER_DOWN. Setting
		// actionIndex to n makes getActionCode name pointer n.
		this.action = (byte) ((this.pointerProperties.length == 1) ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN);
		this.pointerProperties[n].toolType = MotionEvent.TOOL_TYPE_STYLUS;
		this.actionIndex = (byte) n;
	}

	public MotionEvent.PointerCoords getPointerCoords(int n) {
		// Returns the stored object, not a copy, so callers edit this event through it.
		return pointerCoords[n];
	}

	public boolean hasStylusPointer() {
		int n = pointerProperties.length;
		for (int i = 0; i < n; i++) {
			if (this.pointerProperties[i].toolType == MotionEvent.TOOL_TYPE_STYLUS) {
				return true;
			}
		}
		return false;
	}

	public PointF getPointerPoint(int i) {
		return new PointF(pointerCoords[i].x, pointerCoords[i].y);
	}

	/**
	 * Returns the action combined with the action index, in the format of MotionEvent.getAction.
	 */
	public int getActionCode() {
		// Example: actionIndex 1 and action ACTION_POINTER_DOWN (5) give 1 << 8 | 5 = 261, the
		// packed form MotionEvent.getAction uses.
		return (int) actionIndex << 8 | action;
	}

	public String toString() {
		// Goes through toMotionEvent, so the text is the platform's description of the rebuilt
		// event.
		return this.toMotionEvent().toString();
	}
}
