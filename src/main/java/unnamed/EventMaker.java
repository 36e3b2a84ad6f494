package unnamed;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

/**
 * EventMaker generates MotionEvents out of the original event stream, applying the stylus
 * pressure and tool type, and relabeling the stylus pointer when needed.
 */
public class EventMaker {

    /**
     * Copies pointer i into a new PointF. The CoordinateOffsetter adjustment applies only while
     * RenreriaMotionEvent.debugEnabled is set. With it off, callers that write the point back leave x
     * and y unchanged.
     */
    private static PointF coordsToPointF(MotionEvent.PointerCoords[] coords, int i) {
        PointF newPoint = new PointF(coords[i].x, coords[i].y);
        if (RenreriaMotionEvent.debugEnabled) {
            newPoint = CoordinateOffsetter.adjustPoint(newPoint);
        }
        return newPoint;
    }

    /**
     * This method iterates over the pointers included in an event and if any of them match the
     * pointer id parameter, it will reset their tool type to unknown and rewrite their
     * coordinates.
     *
     * @param pointerId id of the pointer we wish to reset
     * @param event the parent event to update
     * @param pressureSample the current stylus pressure packet, if any
     */
    private static void restorePointerCoords(int pointerId,
                                             RenreriaMotionEvent event,
                                             PressureSample pressureSample) {
        // Matches on pointer id, not index, and keeps scanning after a hit, so every pointer
        // carrying that id is reset.
        for (int pointerIndex = 0, len = event.pointerProperties.length;
             pointerIndex < len; pointerIndex++) {
            if (pointerId == event.pointerProperties[pointerIndex].id) {
                PointF pressurePosition =
                        coordsToPointF(event.pointerCoords, pointerIndex);
                // Unknown tool type marks the pointer as neither stylus nor finger. The
                // coordinates are then rewritten through coordsToPointF.
                event.pointerProperties[pointerIndex].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
                event.pointerCoords[pointerIndex].x = pressurePosition.x;
                event.pointerCoords[pointerIndex].y = pressurePosition.y;
            }
        }
    }

    /**
     * If the stylus tracked touch is marked, set the stylus pointer of the event to the given
     * index and clear the mark. Otherwise do nothing.
     *
     * @param event the event to update
     * @param sampleIndex the pointer index to update
     */
    private static void handleStylusTouch(RenreriaMotionEvent event, int sampleIndex) {
        // A null tracked touch is only logged. Clearing the mark after setStylusPointer means a
        // marked touch moves the stylus pointer once per marking.
        TrackedTouch touch = StylusTouchTracker.getStylus();
        if (touch == null) {
            Log.e("EventMaker", "The stylus tracked touch was null prms");
        } else if (touch.isMarkedForRemoval()) {
            event.setStylusPointer(sampleIndex);
            touch.clearMarkedForRemoval();
        }
    }

    /**
     * Makes real datapoint in an event into an emulated pressure point.
     *
     * @param event the container from which to build the pressure event. This container should be
     *              populated with the raw events from the original event stream.
     * @param sampleIndex the pointer index which receives the pressure of the sample
     */
    private static void applyStylusEvent(RenreriaEventContainer event,
                                         int sampleIndex,
                                         int splitId,
                                         PressureSample pressureSample) {

        MotionEvent.PointerProperties[] pointerProperties= event.splitEvents[splitId].pointerProperties;
        MotionEvent.PointerCoords[] pointerCoords = event.splitEvents[splitId].pointerCoords;

        GeometryUtil.isNearZero(pressureSample.getPressure());
        float samplePressure = pressureSample.getPressure(); //could be 0
        PointF pressurePosition =
                coordsToPointF(pointerCoords, sampleIndex);

        // applyStylusToSplits calls this for each split in turn. Only the first split sees the
        // mark; it is already cleared for the later splits of the same event.
        handleStylusTouch(event.splitEvents[splitId], sampleIndex);
        pointerProperties[sampleIndex].toolType = MotionEvent.TOOL_TYPE_STYLUS;
        pointerCoords[sampleIndex].pressure = samplePressure;
        pointerCoords[sampleIndex].x = pressurePosition.x;
        pointerCoords[sampleIndex].y = pressurePosition.y;
    }

    /**
     * A null split array is logged and skipped, as is each null entry. Every other split gets
     * stylus tool type and the sample pressure at sampleIndex. Its buttonStateOverride is set to
     * the index last stored by PointerTracker.updateTouches.
     */
    private static void applyStylusToSplits(RenreriaEventContainer event, int sampleIndex, PressureSample pressureSample) {

        if (event.splitEvents == null) {
            Log.i("EventMaker", "split events is null");
            return;
        }

        for (int splitId = 0, len = event.splitEvents.length; splitId < len; splitId++) {
            if (event.splitEvents[splitId] == null) {
                Log.e("EventMaker", "renreria event is null");
            } else {
                applyStylusEvent(event, sampleIndex, splitId, pressureSample);
                event.splitEvents[splitId].buttonStateOverride = PointerTracker.getStylusIndex();
            }
        }
    }

    /**
     * Maps the packet status to a hover transition. LAG_THRESHOLD_REACHED_EVENT and JUMP_EVENT
     * behave the same. A status not listed here fabricates nothing.
     */
    private static void dispatchTransition(RenreriaEventContainer event, int sampleIndex, PressureSample pressureSample, EventStatus status) {
        switch (status) {
            case BEGIN_HOVER_EVENT:
                FabricateEventTransition.handleHoverUpdate(event, sampleIndex);
                break;
            case LAG_THRESHOLD_REACHED_EVENT:
                StylusTouchTracker.setHovering(false);
                FabricateEventTransition.hoverExitAndEnter(event, sampleIndex);
                break;
            case JUMP_EVENT:
                StylusTouchTracker.setHovering(false);
                FabricateEventTransition.hoverExitAndEnter(event, sampleIndex);
                break;
            case EVENT_NOT_BAD:
                StylusTouchTracker.setHovering(false);
                // Bad events may already be split by processStylusEvent when a stylus touch is
                // tracked. In that case they are reused, not split again.
                if (event.hasNoBadEvents()) {
                    event.splitBadEvents();
                } else {
                    Log.w("EventMaker", "Duplicate phantom cases");
                }
                FabricateEventTransition.endHoverEvent(event, sampleIndex);
                break;
            case ANDROID_SIZE_ZERO_EVENT:
                Log.e("EventMaker", "Hover with Android size zero");
                FabricateEventTransition.handleHoverUpdate(event, sampleIndex);
                break;
        }
    }

    /**
     * If the stylus touch is tracked, split the current bad events and store the status.
     * Applies the stylus to the split events, then fabricates the hover transition while
     * hovering, or a fake up/down pair for the stylus pointer otherwise.
     *
     * @param event the RenreriaEventContainer which is being built for this MotionEvent
     * @param sampleIndex pointer index of the pointer whose pressure we are leveraging
     * @param pressureSample the pressure sample leveraged for the stylus, if it has one
     * @param originalEvent the original MotionEvent
     */
    private static void processStylusEvent(RenreriaEventContainer event,
                                           int sampleIndex,
                                           PressureSample pressureSample,
                                           EventStatus status, MotionEvent originalEvent) {
        // Read once, before any relabelling. The same answer decides both the split and the later
        // fake up/down.
        boolean hasStylusPointer = PointerTracker.hasStylusTouch();
        if (hasStylusPointer) {
            event.splitBadEvents();
            // createFakeUpDown reads event.status. It is only reached when this branch ran, so the
            // status is always set first.
            event.setStatus(status);
        }

        if (event.hasEvents()) {
            applyStylusToSplits(event, sampleIndex, pressureSample);
        } else {
            event.clearSplitEvents();
        }

        // While hovering, a lift of the stylus pointer itself ends the hover. Any other action is
        // routed by status. When not hovering, a fake up/down is made only for a tracked stylus
        // touch.
        if (StylusTouchTracker.isHovering()) {

            int actionMasked = originalEvent.getActionMasked();
            boolean isEventUp = actionMasked == MotionEvent.ACTION_POINTER_UP;
            isEventUp = isEventUp || actionMasked == MotionEvent.ACTION_UP;

            // sampleIndex is the stylus pointer's index in this event, so this matches only when
            // the lifting pointer is the stylus.
            if (sampleIndex == originalEvent.getActionIndex() && isEventUp) {
                endHoverExit(event, sampleIndex, pressureSample, status);

            } else {
                dispatchTransition(event, sampleIndex, pressureSample, status);
            }
        } else {
            if (hasStylusPointer) {
                FabricateEventTransition.createFakeUpDown(event, sampleIndex);
            }
        }
    }

    /**
     * If a tracked touch has an unknown tool and the original event is a down, restore that
     * pointer in all split events and set their stylus index.
     *
     * @param event container in which the emulated pressure event is being built
     * @param pressureSample the pressure sample corresponding with the original down event, if any
     * @param originalEvent original MotionEvent
     */
    private static void processPendingDown(RenreriaEventContainer event,
                                           PressureSample pressureSample,
                                           MotionEvent originalEvent) {
        // findActiveIndex returns a pointer id, or -1 when no tracked touch has an unknown tool.
        // restorePointerCoords also matches by id.
        RenreriaMotionEvent[] events = event.splitEvents;
        int lostStylusIndex = PointerTracker.findActiveIndex();
        // Only a first-finger ACTION_DOWN restores the lost stylus pointer; pointer downs do not.
        if (lostStylusIndex > -1 &&
                originalEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            applyStylusToAll(events, lostStylusIndex, pressureSample, PointerTracker.getStylusIndex());
        }
    }

    /**
     * Updates the hover state and relabels the stylus touch when needed.
     * If the current event is an up or pointer up, removes the finished touch.
     *
     * @param originalEvent the original event
     * @param pressureSample the most recent sample, if any
     */
    private static void processHoverState(MotionEvent originalEvent,
                                          PressureSample pressureSample,
                                          EventStatus status) {
        // Runs after mergeEvents, so relabelling and removal here affect the next event, not the
        // one already built.
        int actionMasked = originalEvent.getActionMasked();

        // Hover is left on a jump or on pressure lag, and the touch is relabelled. A
        // BEGIN_HOVER_EVENT starts hover. Otherwise a tracked stylus touch is relabelled by the
        // current status.
        if (StylusTouchTracker.hasStylus()) {
            if (StylusTouchTracker.isHovering() && (StylusTouchTracker.hasStylusJumped()
                    || StylusTouchTracker.isLagThresholdExceeded(pressureSample))) {
                Log.i("EventMaker", "cleanup hover");
                StylusTouchTracker.setHovering(false);
                PointerTracker.handleStylusRelabel(originalEvent, pressureSample, status);

            } else if (!StylusTouchTracker.isHovering() && status == EventStatus.BEGIN_HOVER_EVENT) {
                StylusTouchTracker.setHovering(true);
                StylusTouchTracker.resetPhantomStylus();
            } else if (PointerTracker.hasStylusTouch()) {
                PointerTracker.handleStylusRelabel(originalEvent, pressureSample, status);
            }
        }

        // Runs whether or not a stylus exists. removeFinishedTouch clears all tracking on a full
        // ACTION_UP.
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP) {
            PointerTracker.removeFinishedTouch(originalEvent);
        }
    }

    /**
     * Returns an array of MotionEvents representing the components of the original MotionEvent's
     * history.
     *
     * @param originalEvent original MotionEvent
     * @return Array of Motion events with length
     * equal to the # historic samples
     * plus 1
     */
    private static RenreriaMotionEvent[] splitEventHistory(MotionEvent originalEvent) {
        // History size h gives h+1 events. Entries 0..h-1 come from the historical samples in
        // order, and the last from the current sample. Example: h = 3 gives 4 events, with
        // events[3] built from the event itself.
        RenreriaMotionEvent[] events = new RenreriaMotionEvent[originalEvent.getHistorySize()+1];
        int last = events.length-1;
        for (int i = 0; i < events.length; i++) {
            if (i == last) {
                events[i] = RenreriaMotionEvent.fromEvent(originalEvent);
            } else {
                events[i] = RenreriaMotionEvent.fromHistoricalEvent(originalEvent, i);
            }
        }

        // Only the first entry is checked, and only logged; the array is returned either way.
        if (events[0] == null) {
            Log.e("EventMaker", "Newly created event is null");
        }
        return events;
    }

    /**
     * This is the primary method for creating motion events.
     *
     * @param originalEvent original MotionEvent
     * @param pressureSample the most recent pressure sample
     * @return motionEvent with with real pressure and tool types, or null if a
     * NullPointerException occurred while building them
     */
    public static RenreriaMotionEvent[] createMotionEvents(MotionEvent originalEvent, PressureSample pressureSample) {
        if (GeometryUtil.isNearZero(pressureSample.getPressure()) && PointerTracker.hasStylusDown()) {
            PointerTracker.getPressureScale();
        }

        // Built before the try so the catch block can still log the container.
        RenreriaEventContainer event = new RenreriaEventContainer(splitEventHistory(originalEvent));
        RenreriaMotionEvent[] events = null;

        try {

            // Evaluated once per event. The same status drives both event building and the later
            // hover-state update.
            EventStatus status = StylusTouchTracker.evaluatePacket(pressureSample);

            int stylusId = StylusTouchTracker.getStylusId();
            // Stays -1 when no stylus id is held or that id is absent from this event.
            int sampleIndex = -1;
            if (stylusId > -1) {
                sampleIndex = GeometryUtil.findPointerIndex(originalEvent, stylusId);
            }

            // The stylus id is held but its pointer has left the event. Clearing it sends this
            // event down the no-stylus path.
            if (StylusTouchTracker.hasStylus() && sampleIndex < 0) {
                Log.e("EventMaker", "fixing disappearing stylus");
                StylusTouchTracker.clearStylus();
            }

            if (StylusTouchTracker.hasStylus()) {
                processStylusEvent(event, sampleIndex, pressureSample, status, originalEvent);
            } else {
                if (StylusTouchTracker.isHovering()) {
                    Log.e("EventMaker", "THIS SHOULDNT HAPPEN");
                    event.splitBadEvents();
                    FabricateEventTransition.hoverExitAndEnter(event, GeometryUtil.findPointerIndex(originalEvent, StylusTouchTracker.getStylusId()));
                }

                processPendingDown(event, pressureSample, originalEvent);
            }

            // Merged before processHoverState, so the output reflects tracking state as it was
            // before this event's relabel or removal.
            events = event.mergeEvents();
            processHoverState(originalEvent, pressureSample, status);


        } catch (NullPointerException ex) {
            // Only NullPointerException is caught. Tracking is cleared so the next event starts
            // from no touches. If the throw comes from processHoverState, the merged events are
            // already assigned and are returned instead of null.
            Log.e("EventMaker", event.toString());
            ex.printStackTrace();
            PointerTracker.clearTouches();
        }

        return events;
    }

    /**
     * Resets the pointer with the given id in every split and sets each split's
     * buttonStateOverride. The same array is returned.
     */
    private static RenreriaMotionEvent[] applyStylusToAll(RenreriaMotionEvent[] events, int lostStylusIndex, PressureSample pressureSample, int buttonStateOverride) {

        for (int i = 0, len = events.length; i < len; i++) {
            restorePointerCoords(lostStylusIndex, events[i], pressureSample);
            events[i].buttonStateOverride = buttonStateOverride;
        }
        return events;
    }

    /**
     * Creates the button events for the given pointer index.
     *
     * @param index pointer index of the stylus input to create the events for
     * @param timestamp timestamp at which to generate button if the touch does not exist
     * @return event array
     */
    public static MotionEvent[] generateButtonEvents(int index, long timestamp) {

        // A null result or null first entry is only logged; the array is returned unchanged.
        MotionEvent[] events = RenreriaMotionEvent.createHoverEvents(index, timestamp);

        if (events == null || events[0] == null) {
            Log.e("EventMaker", "null event in button generation");
        }
        return events;
    }

    private static void endHoverExit(RenreriaEventContainer event, int sampleIndex, PressureSample pressureSample, EventStatus status) {
        FabricateEventTransition.finishHoverExit(event, sampleIndex);
    }

}
