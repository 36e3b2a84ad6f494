/*
 * Keeps the static list of tracked touches for the current gesture and routes each MotionEvent
 * action to StylusLabeler, which edits that list. When the stylus touch must be demoted,
 * handleStylusRelabel takes it out, relabels it by event status and appends it again. Up, cancel
 * and display changes clear the list and the stylus in StylusTouchTracker. It also records the
 * last nonzero pressure and the latest sample's pointer index. The list starts null, so
 * clearTouches, reset or onDisplayChanged must run before any method that reads it.
 */
package unnamed;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import com.renreria.android.library.RenreriaLibrary;

import java.util.ArrayList;
import java.util.Iterator;

public class PointerTracker {

    /**
     * Last pressure that was not near zero; set to 0.1 on a display change.
     */
    private static float pressureScale;
    @SuppressWarnings("rawtypes")
    private static ArrayList trackedTouches;
    /**
     * pointerIndex of the last sample passed to updateTouches.
     */
    private static int stylusIndex;
    /**
     * List size at the start of updateTouches, before the action is applied.
     */
    public static int pointerCount;

    public static String describeStats(String since) {

        return DelayStats.buildReport(since);
    }

    private static void setPressureScale(float toScale) {
        pressureScale = toScale;
    }

    /**
     * startingSize is the size the list should have after adding, e.g. 3 touches minus a removed
     * stylus leaves 2, the caller passes 3, and the add brings it back to 3.
     */
    public static void addTouch(TrackedTouch trackedTouch, int startingSize, ArrayList trackedTouches, MotionEvent currentEvent) {
        trackedTouches.add(trackedTouch);
        if (trackedTouches.size() != startingSize) {
            // this sometimes happens.
            Log.w("PointerTrackerStatic", "more/less pointers " + startingSize + " than tracked touches " + trackedTouches.size() + " !!! " + currentEvent.getEventTime());
            GeometryUtil.logList(PointerTracker.trackedTouches);
            Log.e("PointerTrackerStatic", currentEvent.toString());
            // clearTouches assigns a fresh static list instead of emptying the one passed in.
            clearTouches();
        }
    }

    public static void relabelOldStylus(TrackedTouch oldStylus, EventStatus status) {
        if (oldStylus == null) {
            Log.e("PointerTrackerStatic", "Old stylus is null");
        } else if (!oldStylus.isStylusTool()) {
            Log.e("PointerTrackerStatic", "trying to relabale a touch that is not the stylus " + oldStylus.toString());
        } else {
            // The phantom stylus is reset for every status before the status-specific relabel.
            StylusTouchTracker.resetPhantomStylus();
            switch (status) {
                case EVENT_NOT_BAD :
                    Log.e("PointerTrackerStatic", status.toString() + " unhandled case in relabelOldStylus " + StylusTouchTracker.describeStylus());
                    break;
                // A hover start keeps the touch's stylus tool.
                case BEGIN_HOVER_EVENT:
                    break;
                case JUMP_EVENT:
                    // A jump clears the jump flag so it is not corrected again, marks the phantom
                    // jump and demotes the touch to a finger.
                    oldStylus.setHasJump(false);
                    oldStylus.hasPhantomJumped = true;
                    oldStylus.setFingerTool();
                    break;
                case ANDROID_SIZE_ZERO_EVENT:
                    oldStylus.setIosRejected();
                    oldStylus.filteredByPhantomSize = true;
                    oldStylus.setFingerTool();
                    break;
                // A lag timeout restarts the lag timer and ends hovering before demoting the touch
                // to a finger.
                case LAG_THRESHOLD_REACHED_EVENT:
                    Log.e("PointerTrackerStatic", "reset lag time");
                    StylusTouchTracker.resetLagStartTime();
                    StylusTouchTracker.setHovering(false);
                    oldStylus.setFingerTool();
                    break;
                default:
                    Log.e("PointerTrackerStatic", "unhandled case in relabelOldStylus " + oldStylus.toString());
                    break;
            }
        }
    }

    public static void onDisplayChanged(Display display, Configuration newConfig) {

        clearTouches();
        setPressureScale(0.1f);

        Point point = new Point();

        display.getSize(point);

        // The center is half the display size, e.g. 1080 by 1920 gives (540, 960).
        int xOffset = point.x / 2;
        int yOffset = point.y / 2;
        RenreriaMotionEvent.setCenter(new Point(xOffset, yOffset));
    }

    public static void removeFinishedTouch(MotionEvent currentEvent) {
        TrackedTouch lastTouch = null;

        // At most one touch is removed per call; if several are ready the first found is removed
        // and the rest only logged.
        for (Object value : trackedTouches) {
            TrackedTouch touch = (TrackedTouch) value;
            if (touch.isReadyToRemove()) {
                if (lastTouch == null) {
                    lastTouch = touch;
                } else {
                    Log.e("PointerTrackerStatic", "need to remove two touches at once");
                }
            }
        }
        if (lastTouch != null) {
            removeTouch(lastTouch);
        }
        // A full up ends the session and drops every touch and the stylus, whatever was removed
        // above.
        if (currentEvent.getAction() == MotionEvent.ACTION_UP) {

            RenreriaLibrary.sessionActive = false;

            clearTouches();
            StylusTouchTracker.clearStylus();
        }
    }

    public static void updateTouches(MotionEvent event, PressureSample pressureSample) {
        pointerCount = trackedTouches.size();
        // Zero pressure with a stylus present starts the lag timer once, at the sample's
        // timestamp, until lagging is reset.
        if (!GeometryUtil.isNearZero(pressureSample.getPressure())) {
            setPressureScale(pressureSample.getPressure());
        } else if (StylusTouchTracker.hasStylus() && !StylusTouchTracker.isLagging()) {
            StylusTouchTracker.setLagStartTime(pressureSample.timestamp);
        }

        PointerTracker.setStylusIndex(pressureSample.pointerIndex);
        int actionIndex = MotionEventCompat.getActionIndex(event);
        int actionId = MotionEventCompat.getPointerId(event, actionIndex);
        // Hover and other actions reach the default branch and are only logged.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                StylusLabeler.handleDown(event, actionIndex, actionId, pressureSample, trackedTouches);
                break;
            case MotionEvent.ACTION_MOVE :
                StylusLabeler.handleMove(event, pressureSample, trackedTouches);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                StylusLabeler.handleUp(event, actionIndex, actionId, pressureSample, trackedTouches);
                break;
            case MotionEvent.ACTION_CANCEL:
                handleCancel();
                break;
            default:
                Log.e("PointerTrackerStatic", " case: undhandled case " + MotionEventCompat.getActionMasked(event));
                break;
        }
    }

    public static void handleStylusRelabel(MotionEvent event, PressureSample pressureSample, EventStatus status) {
        TrackedTouch oldStylus = null;
        // Only the first touch matching the stylus is taken; breaking out right after the remove
        // keeps the iterator valid.
        Iterator iterator = trackedTouches.iterator();
        while (iterator.hasNext()) {
            TrackedTouch trackedTouch = (TrackedTouch) iterator.next();
            if (StylusTouchTracker.isSameAsStylus(trackedTouch)) {
                oldStylus = trackedTouch;
                oldStylus.isStylusTool();
                iterator.remove();
                relabelOldStylus(oldStylus, status);
                StylusTouchTracker.clearStylus();
                break;
            }
        }
        // Re-adding appends at the end, so the relabeled touch changes position in the list.
        TrackedTouch relabeledTouch = oldStylus;

        if (relabeledTouch != null) {
            PointerTracker.addTouch(relabeledTouch, trackedTouches.size() + 1, trackedTouches, event);
        }
    }

    public static boolean hasStylusTouch() {
        for (Object trackedTouch : trackedTouches) {
            TrackedTouch anyTouch = (TrackedTouch) trackedTouch;
            if (StylusTouchTracker.isSameAsStylus(anyTouch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the getId value of the last unknown-tool touch, -1 if none; EventMaker matches it
     * against pointer ids.
     */
    public static int findActiveIndex() {
        int index = -1;
        for (Object trackedTouch : trackedTouches) {
            TrackedTouch touch = (TrackedTouch) trackedTouch;
            if (touch.isUnknownTool()) {
                int pointerId = touch.getId();
                index = pointerId;
            }
        }
        return index;
    }

    private static void setStylusIndex(int pointerIndex) {
        PointerTracker.stylusIndex = pointerIndex;
    }

    /**
     * Removing a stylus-tooled touch also clears the stylus in StylusTouchTracker.
     */
    @SuppressWarnings("unchecked")
    private static void removeTouch(TrackedTouch touch) {

        if (touch == null) {
            Log.d("PointerTrackerStatic", "trying to remove null touch");
        } else if (touch.isStylusTool()) {
            GeometryUtil.removeMatching(touch, trackedTouches);
            StylusTouchTracker.clearStylus();
        } else {
            GeometryUtil.removeMatching(touch, trackedTouches);
        }
    }

    public static void reset() {
        clearTouches();
    }

    /**
     * References obtained earlier from getTrackedTouches keep the old list after this.
     */
    public static void clearTouches() {
        trackedTouches = new ArrayList();
        StylusTouchTracker.clearStylus();
    }

    public static boolean hasStylusDown() {
        for (Object trackedTouch : trackedTouches) {
            TrackedTouch touch = (TrackedTouch) trackedTouch;
            // A touch counts only if it is both stylus-tooled and ready to remove.
            if (touch.isStylusTool() && touch.isReadyToRemove()) {
                return true;
            }
        }
        return false;
    }

    public static float getPressureScale() {
        return pressureScale;
    }

    public static int getStylusIndex() {
        return stylusIndex;
    }

    /**
     * Returns the live list, so callers' changes affect all tracking here.
     */
    public static ArrayList getTrackedTouches() {
        return trackedTouches;
    }

    private static void handleCancel() {
        Log.w("PointerTrackerStatic", "UPDATE TOUCHES ACTION CANCEL");
        clearTouches();

    }
}
