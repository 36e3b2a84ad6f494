/*
 * Static helpers for touch handling: distances between points, mapping pointer ids to indices in
 * MotionEvents and TrackedTouch lists, building down and up action codes from a pointer index,
 * extracting an action's pointer index, and hover checks. The rest log device details and describe
 * motion events and their pointers. The only shared state is the verbose flag, which gates logging
 * in getActionIndex.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.util.ArrayList;
import java.util.Iterator;

public class GeometryUtil {

	private static boolean verbose = false;


	/**
	 * Euclidean distance computed in double; for example, from (0,0) to (3,4) it gives 5.0.
	 */
	public static double distance(float x, float y, float x2,float y2) {
		return Math.sqrt(Math.pow((x - x2), 2) + Math.pow((y - y2), 2));
	}

	public static double distance(PointF point, PointF current) {
		return distance(point.x, point.y, current.x, current.y);
	}


	/**
	 * Pointer ids stay stable across events while indices can shift, so this scans the event's
	 * pointers for the id and returns its current index for index-based getters; -1 means absent
	 * and the event is logged.
	 */
	public static int findPointerIndex(MotionEvent event, int identifier) {
		int pointerCount = event.getPointerCount();
		// One PointerProperties is reused, since getPointerProperties overwrites it on each pass.
		PointerProperties pointerProperties = new PointerProperties();
		for (int j = 0; j < pointerCount; j++) {
			event.getPointerProperties(j, pointerProperties);	
			if ( identifier == pointerProperties.id ) {
				return j;
			}
		}
		Log.i("RenreriaUtil","id "+identifier+" not found");
		Log.i("RenreriaUtil",event.toString());
		return -1;
	}

	/**
	 * Returns the first TrackedTouch whose id matches, or null when none does; every element must
	 * be a TrackedTouch or the cast throws ClassCastException.
	 */
	public static TrackedTouch findByIdentifier(ArrayList tracked,int identifier) {
		for(int i =0;i<tracked.size();i++) {
			TrackedTouch next = (TrackedTouch) tracked.get(i);
			if ( next.getId() == identifier ) {
				return next;
			}
		}
		return null;
	}

	/** returns the name of the user event or raw event action.
	 * calls the actionToString from the MotionEvent class 
	 */
	public static String actionName(int i) {
		return MotionEvent.actionToString(i);
	}


	/**
	 * Passes the full action, including any pointer-index bits, to actionToString.
	 */
	public static String actionName(MotionEvent event) {
		return actionName(event.getAction());
	}


	/**
	 * Collects OS version, build codename, release, API level, device, model and product into one
	 * multi-line string and logs it in a single call.
	 */
	public static void logDeviceInfo(Context context) {
		String result =  ("Device-info:\n");
		String osVersion = System.getProperty("os.version");

		result += " OS Version: " + osVersion +
		"(" + android.os.Build.VERSION.INCREMENTAL + ")";
		result += "\n Codename: " + android.os.Build.VERSION.CODENAME;
		result += "\n Release: " + android.os.Build.VERSION.RELEASE;
		result += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
		result += "\n Device: " + android.os.Build.DEVICE;
		result += "\n Model (and Product): " 
				+ android.os.Build.MODEL + " ("+ android.os.Build.PRODUCT + ")";

		Log.i("RenreriaUtil",result); 

		int orientation = context.getResources().getConfiguration().orientation;
	}


	/**
	 * Builds descriptions of a MotionEvent, its history and its pointers;
	 * only the event time is printed.
	 * 
	 * @param message  unused tag
	 * @param me the event to describe
	 */
	static void logMotionEvent(String message, MotionEvent me) {
		me.toString();
		new StringBuilder("x precision: ").append(me.getXPrecision())
		.append(" y precision: ").append(me.getYPrecision());
		// Start with the historical events...
		int size = me.getHistorySize();
		for (int h = 0; h < size; h++) {
			new StringBuilder("event    received at ").append(me.getHistoricalEventTime(h))
			.append("--------------------");
			logHistoryPointers(me, h);
		}

		// Then the current event...
		System.out.printf("At time %d:", me.getEventTime());

		new StringBuilder("event    received at ").append(me.getEventTime())
		.append("--------------------");

		new StringBuilder("event   processed at ").append(SystemClock.uptimeMillis())
		.append(" with ").append((SystemClock.uptimeMillis() - me.getEventTime()))
		.append(" delay ");
		logPointers(me);
	}



	public static void logText(String tag,String text) {
	}

	/**
	 * Converts each mapped event with toMotionEvent and describes it in array order; an empty
	 * array does nothing.
	 */
	public static void logAll(String tag, RenreriaMotionEvent[] mappedEvents) {
		for (int i=0;i<mappedEvents.length;i++) {
			RenreriaMotionEvent next = mappedEvents[i];
			logMotionEvent(tag,next.toMotionEvent());
		}
	}

	/**
	 * Logs each tracked touch together with the list size, so every line shows how many touches
	 * were tracked.
	 */
	public static void logList(ArrayList tracked) {
		int s = tracked.size();
		for(Object next: tracked) {
			TrackedTouch tt = (TrackedTouch) next;
			Log.i("RenreriaUtil", " %%tt: " + tt.toString() + " of " + s);
		}
	}

	/**
	 * Uses a fixed tolerance of 0.005; for example, 0.004 counts as near zero while -0.005 does
	 * not.
	 */
	final static boolean isNearZero(float v) {
		return ( Math.abs(v-0.0) < 0.005 );
	}

	/**
	 * removes the list element that has the same id as target touch. 
	 * 
	 * @param target TrackedTouch that is the key for this removal
	 * @param ptrList list to operate on
	 * @return true with a side effect that list element removed
	 */
	public static boolean removeMatching(TrackedTouch target, ArrayList ptrList) {
		for (Iterator iter = ptrList.iterator(); iter.hasNext();) {
			TrackedTouch nextInList = (TrackedTouch) iter.next();
			if ( target.getId() == nextInList.getId() ) {
				iter.remove();
				return true;
			}
		}
		return false;
	} 


	/**
	 * Walks every pointer for history slot h; new PointerProperties and PointerCoords objects are
	 * made for each pointer.
	 */
	private static void logHistoryPointers(MotionEvent event, int h) {
		int pointerCount = event.getPointerCount();
		for (int j = 0; j < pointerCount; j++) {
			PointerProperties pointerProperties = new PointerProperties();
			PointerCoords pointerCoords = new PointerCoords();
			event.getPointerProperties(j, pointerProperties);
			event.getPointerCoords(j, pointerCoords);
			new StringBuilder("history:").append(h).append(" pointer index: ").append(j).append(
					" id:").append(pointerProperties.id).append(
							" tt:").append(pointerProperties.toolType).append(
									" touch size: ").append(pointerCoords.size);
			new StringBuilder(" pointer ").append(event.getPointerId(j)).append("(")
			.append(" ").append(event.getHistoricalX(j, h))
			.append(" ").append(event.getHistoricalY(j, h))
			.append(" ").append(event.getHistoricalPressure(j, h)).append(")");
		}
	}


	/**
	 * Index 0 maps to ACTION_UP and any other index to ACTION_POINTER_UP; the pointer index itself
	 * is not encoded into the returned code.
	 */
	public static byte pointerUpAction(int pointerIndex) {
		if (pointerIndex == 0) {
			return MotionEvent.ACTION_UP;
		} else {
			return MotionEvent.ACTION_POINTER_UP;
		}
	}


	/**
	 * Returns the index of the first pointer whose tool type is stylus, or -1 when none is; it
	 * reads the event's pointerProperties array directly, so that array must hold at least
	 * getPointerCount entries.
	 */
	public static int findStylusIndex(RenreriaMotionEvent wme) {
		int pointerCount = wme.getPointerCount();
		for (int i=0;i<pointerCount;i++) {
			PointerProperties pp = wme.pointerProperties[i];
			if ( pp.toolType == MotionEvent.TOOL_TYPE_STYLUS ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Masks the pointer-index bits and shifts them down; for example, action 0x0105 (a
	 * pointer-down for the second pointer) masks to 0x0100 and shifts to 1.
	 */
	public static int getActionIndex(MotionEvent unmapped) {
		int action = unmapped.getAction();
		int actionMasked = action & MotionEvent.ACTION_POINTER_INDEX_MASK;
		int shifted = (actionMasked >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);

		if ( verbose ) {
			Log.i("UTIL:getActionIndex", " action: "+action+" string: "
			+ actionName(unmapped)
			+ " ACTION_POINTER_INDEX :" + actionMasked
			+" shifted (returning):" + shifted );
		}
		return shifted;
	}


	/**
	 * Index 0 maps to ACTION_DOWN and any other index to ACTION_POINTER_DOWN, mirroring
	 * pointerUpAction.
	 */
	public static byte pointerDownAction(int pointerIndex) {
		if (pointerIndex == 0) {
			return MotionEvent.ACTION_DOWN;
		} else {
			return MotionEvent.ACTION_POINTER_DOWN;
		}
	}

	/**
	 * @param ea
	 * @return true if the action is ACTION_HOVER_ENTER, ACTION_HOVER_MOVE, or ACTION_HOVER_EXIT
	 */
	public static boolean isHoverAction(MotionEvent ea) {
		return (
				ea.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
				|| ea.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE 
				|| ea.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT
				);
	}



	/**
	 * Describes the current coordinates of every pointer, making new holder objects for each
	 * index.
	 */
	private static void logPointers(MotionEvent event)  {
		int pointerCount = event.getPointerCount();
		for (int j = 0; j < pointerCount; j++) {
			PointerProperties pointerProperties = new PointerProperties();
			PointerCoords pointerCoords = new PointerCoords();
			event.getPointerProperties(j, pointerProperties);
			event.getPointerCoords(j, pointerCoords);
			new StringBuilder("pointer index: ").append(j).append(" id:")
			.append(pointerProperties.id).append(" tt:").append(pointerProperties.toolType).append(" touch size: ")
			.append(pointerCoords.size);
			new StringBuilder("pointer coords ").append(pointerCoords.x).append(" ")
			.append(pointerCoords.y).append(" ").append(pointerCoords.pressure).append(" ")
			.append(pointerCoords.toolMajor).append(" ").append(pointerCoords.toolMinor);
		}
	}

}
