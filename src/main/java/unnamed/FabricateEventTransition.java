/*
 * Rewrites an event container's two bad events and its split events so the output shows a stylus
 * transition instead of the raw pointer stream. Each transition sets the action index, advances
 * the second bad event's time, assigns actions to first bad, second bad and split events, then
 * sets tool types. Transitions that consult the stylus tracked touch move its pointer back to the
 * pre-jump point when a jump is flagged. The bad events array is expected to hold at least two
 * events.
 */
package unnamed;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

public class FabricateEventTransition {

    /**
     * Never set true in the code shown; it only gates extra logging.
     */
    private static boolean debugEnabled = false;

    /**
     * Rewrites the bad events into a fabricated up/down pair for the pointer at the given
     * index, or into a hover enter pair if the container status is a hover begin. If the
     * stylus has jumped, the pointer is moved back to the stylus's previous point.
     *
     * @param event the container holding the bad events
     * @param position pointer index of the stylus
     */
    public static void createFakeUpDown(RenreriaEventContainer event, int position) {
        // Only logs problems; execution continues with the same array either way.
        validateBadEvents(event.badEvents);

        byte up = GeometryUtil.pointerUpAction(position);
        byte down = GeometryUtil.pointerDownAction(position);

        String log = " create fake up/down, action " +
                event.badEvents[0].action + ", (old actionPointerId: " + event.badEvents[0].pointerId +
                ") up action: " + up +
                " down action: " + down;
        Log.w("FabricateEventTransition", log);

        if (debugEnabled) {
            GeometryUtil.logAll("cancel in flight", event.badEvents);
        }

        // The action index is set before the actions so the fabricated up/down refer to the stylus
        // pointer position.
        event.setBadActionIndex((byte) position);
        event.advanceSecondEventTime();
        event.setBadToolType(MotionEvent.TOOL_TYPE_STYLUS, position);
        // Hover begin fabricates up then hover enter, both stylus, with hover moves for splits;
        // otherwise up as stylus, then down as finger, so the pointer is lifted and re-placed with
        // a finger tool.
        if (event.status == EventStatus.BEGIN_HOVER_EVENT) {
            event.setSecondBadToolType(MotionEvent.TOOL_TYPE_STYLUS, position);
            event.setFirstBadAction(up);
            event.setSecondBadAction((byte) MotionEvent.ACTION_HOVER_ENTER);
            event.setSplitAction((byte) MotionEvent.ACTION_HOVER_MOVE);
        } else {
            event.setSecondBadToolType(MotionEvent.TOOL_TYPE_FINGER, position);
            event.setFirstBadAction(up);
            event.setSecondBadAction(down);
            event.setSplitAction((byte) MotionEvent.ACTION_MOVE);
        }

        // Runs after actions are set; only the first bad event's position is rewritten.
        if (StylusTouchTracker.getStylus().hasJump()) {
            preventJumps(event.badEvents, position);
        }

        if (debugEnabled) {
            logJumpEvents(event.badEvents, "log bad events after creation ");
        }
    }

    /*
     * Moves the stylus pointer of the first bad event back to the previous point of the
     * stylus tracked touch.
     */
    private static void preventJumps(RenreriaMotionEvent[] badEvents, int position) {

        // Logging is split from the null check so the move below still runs when debugging is off.
        TrackedTouch stylusTouch = StylusTouchTracker.getStylus();
        if (stylusTouch == null && debugEnabled) {
            Log.d("FabricateEventTransition", "stylus tracked touch is null");
        } else if (debugEnabled) {
            Log.d("FabricateEventTransition", "stylus tracked touch has jumped too far? " + stylusTouch.hasJump());
        }

        if (stylusTouch != null) {
            PointF preJumpPoint = stylusTouch.getPreviousPoint();

            // The equality only feeds a debug log; the move happens regardless.
            if (preJumpPoint.equals(badEvents[0].getPointerPoint(position)) && debugEnabled) {
                Log.e("FabricateEventTransition", "moving to same coords");
            }

            // Only the first bad event moves, so in a fake up/down the up lands at the pre-jump
            // point while the down keeps the new position.
            badEvents[0].setPointerPosition(position, preJumpPoint);
            if (debugEnabled) {
                Log.i("FabricateEventTransition", "preventJumps executed for stylus pointer index " + position);
            }
        } else {
            if (debugEnabled) {
                Log.w("FabricateEventTransition", "preventJumps not executed");
            }
        }
    }

    /**
     * Reads indexes 0 and 1, so the array needs at least two entries.
     */
    public static void logJumpEvents(RenreriaMotionEvent[] events, String context) {
        Log.i("FabricateEventTransition", context);
        Log.i("FabricateEventTransition", "fix jump too far " + events[0].toString());
        Log.i("FabricateEventTransition", " ");
        Log.i("FabricateEventTransition", "fix jump too far " + events[1].toString());
    }

    /**
     * Hover exit then pointer down at the same index, both stylus-tooled, with splits becoming
     * moves.
     */
    public static void endHoverEvent(RenreriaEventContainer event, int position) {
        validateBadEvents(event.badEvents);
        Log.w("FabricateEventTransition", " end fake hover event, action " +
                event.badEvents[0].action + ", " +
                "(old actionPointerId: " + event.badEvents[0].pointerId + ")");

        if (debugEnabled) {
            GeometryUtil.logAll("endAHoverEventOnPressure", event.badEvents);
        }
        event.setBadActionIndex((byte) position);
        event.advanceSecondEventTime();
        event.setFirstBadAction((byte) MotionEvent.ACTION_HOVER_EXIT);
        event.setSecondBadAction(GeometryUtil.pointerDownAction(position));
        event.setSplitAction((byte) MotionEvent.ACTION_MOVE);
        event.setBadToolType(MotionEvent.TOOL_TYPE_STYLUS, position);
        event.setSecondBadToolType(MotionEvent.TOOL_TYPE_STYLUS, position);
        if (debugEnabled) {
            logJumpEvents(event.badEvents, "log hover events after termination ");
        }
    }

    private static void validateBadEvents(RenreriaMotionEvent[] badEvents) {
        // Each condition is logged separately so the log shows which level of the array is
        // missing.
        if (badEvents == null || badEvents.length < 2 || badEvents[0] == null) {
            Log.e("FabricateEventTransition", "problem with badEvents array");
        }

        if (badEvents[0].pointerProperties == null) {
            Log.e("FabricateEventTransition", "badEvents[0].pointerProperties == null");
        }

        if (badEvents[0].pointerProperties[0] == null) {
            Log.e("FabricateEventTransition", "badEvents[0].pointerProperties[0] == null");
        }
    }

    /**
     * Same actions as endHoverEvent, but the second bad event is tooled as a finger rather than a
     * stylus; up is computed only for the log line.
     */
    public static void hoverExitAndEnter(RenreriaEventContainer event, int position) {
        validateBadEvents(event.badEvents);

        byte up = GeometryUtil.pointerUpAction(position);
        byte down = GeometryUtil.pointerDownAction(position);

        String log = " hoverExitFingerEnter, action " +
                event.badEvents[0].action + ", (old " +
                        "actionPointerId: " + event.badEvents[0].pointerId + ")" +
                        " up action: " + up +
                        " down action: " + down;

        Log.w("FabricateEventTransition", log);

        if (debugEnabled) {
            GeometryUtil.logAll("cancel in flight", event.badEvents);
        }
        event.setBadActionIndex((byte) position);
        event.advanceSecondEventTime();
        event.setFirstBadAction((byte) MotionEvent.ACTION_HOVER_EXIT);
        event.setSecondBadAction(GeometryUtil.pointerDownAction(position));
        event.setSplitAction((byte) MotionEvent.ACTION_MOVE);
        event.setBadToolType(MotionEvent.TOOL_TYPE_STYLUS, position);
        event.setSecondBadToolType(MotionEvent.TOOL_TYPE_FINGER, position);
        if (debugEnabled) {
            logJumpEvents(event.badEvents, "log bad events after creation ");
        }
    }

    /**
     * Tool types depend on hasNoBadEvents while actions depend only on a non-null array; split
     * events always become stylus hover moves.
     */
    public static void handleHoverUpdate(RenreriaEventContainer event, int position) {
        if (!event.hasNoBadEvents()) {
            event.setBadToolType(MotionEvent.TOOL_TYPE_STYLUS, position);
            event.setSecondBadToolType(MotionEvent.TOOL_TYPE_STYLUS, position);
        }
        event.setSplitToolType(MotionEvent.TOOL_TYPE_STYLUS, position);

        if (event.badEvents != null) {
            event.setFirstBadAction((byte) MotionEvent.ACTION_HOVER_MOVE);
            event.setSecondBadAction((byte) MotionEvent.ACTION_HOVER_MOVE);
        }
        event.setSplitAction((byte) MotionEvent.ACTION_HOVER_MOVE);

        if (event.badEvents != null && StylusTouchTracker.getStylus().hasJump()) {
            preventJumps(event.badEvents, position);
        }
    }

    /**
     * Afterwards the output is only the former first bad event, and every earlier split event is
     * dropped. Both bad slots are nulled. Without bad events the split events are left as they
     * are.
     */
    public static void finishHoverExit(RenreriaEventContainer event, int position) {
        // Every slot is turned into a hover exit before the bad events are collapsed below.
        if (!event.hasNoBadEvents()) {
            event.setBadToolType(MotionEvent.TOOL_TYPE_STYLUS, position);
            event.setSecondBadToolType(MotionEvent.TOOL_TYPE_STYLUS, position);
            event.setFirstBadAction((byte) MotionEvent.ACTION_HOVER_EXIT);
            event.setSecondBadAction((byte) MotionEvent.ACTION_HOVER_EXIT);
            event.setSplitAction((byte) MotionEvent.ACTION_HOVER_EXIT);
            if (debugEnabled) {
                Log.e("FabricateEventTransition", "bad event on hover exit action up");
                Log.e("FabricateEventTransition", event.toString());
            }
        }
        if (event.hasNoBadEvents()) {
            return;
        }

        // The jump correction runs before the array swap, so the single output event carries the
        // pre-jump position.
        if (StylusTouchTracker.getStylus().hasJump()) {
            preventJumps(event.badEvents, position);
        }
        event.splitEvents = new RenreriaMotionEvent[1];
        event.splitEvents[0] = event.badEvents[0];
        event.badEvents[0] = null;
        event.badEvents[1] = null;
    }

}
