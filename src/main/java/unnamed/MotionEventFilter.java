/*
 * Filters a batch of pen and touch frames by tool type, filtering level and frame position, then
 * turns them into MotionEvents. filterFrame runs each frame through filterPointers and passes
 * isMultiPacket as true only for the last frame. It writes each result into the output slot with
 * the same index. filterPointers may first turn a finger down or up into a move, then keeps or
 * drops each pointer, remapping the action index and the action as pointers are removed. A frame
 * left with no pointers becomes null, and checkPointerIds nulls any event whose action index no
 * longer resolves to a pointer.
 */
package unnamed;

import android.util.Log;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;

/**
 * Drops pointers from RenreriaMotionEvents according to the level and the frame's position in its
 * batch, then converts what remains into MotionEvents.
 */
public class MotionEventFilter {

    /**
     * Values 0 to 7 choose which tools and actions pass. validateLevel rejects 2, but setLevel
     * stores any value.
     */
    private int level;
    private final String tag = MotionEventFilter.class.getSimpleName();

    MotionEventFilter() {
        this.setLevel(7);
    }
    public MotionEventFilter(int filterLevel) {
        this.setLevel(filterLevel);

    }

    //utility variation of setLevel.
    public static int validateLevel(int productCode) {
        // Only the low byte counts, so the result is never negative, and 8..255 or 2 give 0. For
        // example, 0x0107 gives 7 and 0x0102 gives 0.
        int level = productCode & 0xff;
        if ( level < 0 || level > 7 || level ==2 ) {
            Log.e("EventFilter-Static","invalid filtering level");
            return 0;
        }
        Log.w("eventfilter","filter level: "+ level);
        return level;

    }


    /**
     * At levels 0, 3 and 4, a non-move event whose action pointer is a finger becomes ACTION_MOVE.
     * This runs before pointer filtering, so later checks that depend on the action see the move.
     * At level 3 in an earlier frame, filterTouch then drops a stylus pointer in such an event.
     */
    private void applyStateFilter(RenreriaMotionEvent mEvent) {
        int toolType = mEvent.getToolType(mEvent.getActionIndex());

        if (mEvent.action == MotionEvent.ACTION_MOVE) {
            return ;
        }

        if ( level == 0 || level ==3 || level == 4 ) {
            if ( toolType == MotionEvent.TOOL_TYPE_FINGER) { //fingers not accepted
                mEvent.action = MotionEvent.ACTION_MOVE;
                return;
            }
        }

    }

    /**
     * Called when the first kept pointer was not at index 0. If that pointer is the action
     * pointer, it becomes index 0, and a pointer-up or pointer-down becomes a plain up or down.
     */
    private void updateButtonState(RenreriaMotionEvent mEvent, int targetIndex) {
        byte action = mEvent.getAction();

        if ( mEvent.initialActionIndex == (byte) targetIndex ) {
            mEvent.setActionIndex( (byte) 0);
            if (action == MotionEvent.ACTION_POINTER_UP) {
                mEvent.setAction((byte) MotionEvent.ACTION_UP);

            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                mEvent.setAction((byte) MotionEvent.ACTION_DOWN);

            }
        }
    }


    private void skipPointer(RenreriaMotionEvent mEvent, int newPointerIndex) {
        // intentionally empty
    }

    /**
     * When the dropped pointer is the action pointer, the event is marked duplicate and its action
     * index is set to 0. The action becomes a move unless hasStylusPointer reports a stylus. Once
     * isDuplicate is set, further dropped pointers change nothing.
     */
    private void resetPointer(RenreriaMotionEvent mEvent, int brokenPtr, int pointerCount) {
        if ( mEvent.isDuplicate){
            return;
        }
        if (mEvent.initialActionIndex == brokenPtr) {
            mEvent.isDuplicate = true;
            if (!mEvent.hasStylusPointer()) {
                mEvent.setActionMove();
            }
            //pick first pointer
            mEvent.setActionIndex((byte) 0);
        }
    }

    /**
     * An event with no pointers left is stored as null rather than converted.
     */
    private void fillEvent(RenreriaMotionEvent mEvent, MotionEvent[] array, int arrayIndex) {

        if ( mEvent.pointerProperties.length == 0 ) {
            array[arrayIndex] = null;
            return;
        }

        if ( arrayIndex >= array.length) {
            Log.e(tag, "array out of bounds");
            Log.e(
                tag,
                "after filter --  pointers : " + mEvent.pointerProperties.length +
                  " array position " + arrayIndex + " return array size " + array.length +
                    " action:" + mEvent.getAction()
            );
            array[arrayIndex] = mEvent.toMotionEvent();
        } else {
            array[arrayIndex] = mEvent.toMotionEvent();

        }
    }


    /**
     * Example at level 0 in an earlier frame with pointers [finger, stylus] and POINTER_DOWN on
     * index 1. The finger is dropped without affecting the action. The stylus is kept as the first
     * pointer, updateButtonState moves the action index to 0, and the action becomes ACTION_DOWN.
     */
    private void filterPointers(RenreriaMotionEvent mEvent , MotionEvent[] output, boolean isMultiPacket)
    {
        applyStateFilter(mEvent);
        ArrayList newProperties = new ArrayList();
        ArrayList newCoords = new ArrayList();

        int pointerCount = mEvent.pointerProperties.length;
        for ( int index =0 ; index < pointerCount ; index ++) {
            skipPointer(mEvent, index);
            if (
                isToolAccepted(
                    mEvent.pointerProperties[index].toolType,
                    isMultiPacket,
                    mEvent.getAction()
                )
            ) {

                addProperties(
                        newProperties,
                        mEvent.pointerProperties[index],
                        index,
                        mEvent
                );

                addCoords(
                        newCoords,
                        mEvent.getPointerCoords(index),
                        index
                );

            } else {
                resetPointer(mEvent,index, newProperties.size());
            }
        }
        commitPointers(newProperties, newCoords, mEvent);
    }

    /**
     * Reads the pointer count before clearing the slot, so output[counter] must still be non-null
     * when this is called.
     */
    private void logFilterError(Exception e, MotionEvent[] output, int counter, int newPointerIndex, int exception) {
        Log.e(tag, " filter error, action index is " + newPointerIndex  + " pointers: " +
                output[counter].getPointerCount() + " action:" +
                GeometryUtil.actionName(output[counter])
        );
        Log.e(tag, "DEFENSE: ArrayIndexOutOfBoundsException out of bounds " + exception );
        output[counter]= null;
    }


    private void addCoords(ArrayList newCoords, MotionEvent.PointerCoords pointerCoords, int index) {
        newCoords.add(pointerCoords);
    }

    private void addProperties(
        ArrayList newProperties,
        MotionEvent.PointerProperties s,
        int index,
        RenreriaMotionEvent parent
    ) {

        if(newProperties.size() != index
                && newProperties.size()==0) {
            updateButtonState(parent, index);

        } else if (newProperties.size() != index
                && parent.initialActionIndex == (byte) index) {
            // A later kept action pointer moves down by the number of dropped pointers before it.
            parent.setActionIndex((byte) newProperties.size());
        }
        newProperties.add(s);
    }

    /**
     * Replaces the event's pointer arrays with the kept pointers, in their original order.
     */
    private void commitPointers(ArrayList newProperties, ArrayList newCoords, RenreriaMotionEvent mEvent) {
        int count = newProperties.size();
        mEvent.pointerProperties = new MotionEvent.PointerProperties[count];
        mEvent.pointerCoords = new MotionEvent.PointerCoords[count];
        for (int i = 0 ; i < count; i ++) {
            mEvent.pointerProperties[i] = (MotionEvent.PointerProperties) newProperties.get(i);
            mEvent.setPointerCoords((MotionEvent.PointerCoords) newCoords.get(i), i);
        }
    }

    /**
     * getPointerId throws when the action index falls outside the event's pointers, and such
     * events are cleared. The value -1000 is logged only if getActionIndex throws before any index
     * has been read.
     */
    private void checkPointerIds(MotionEvent[] output) {
        int newPointerIndex = -1000;
        MotionEvent mEvent = null ;
        for ( int counter = 0 ; counter < output.length; counter ++) {
            mEvent = output[counter];
            if ( mEvent == null ) {
                continue;
            }
            try {

                newPointerIndex =
                        GeometryUtil.getActionIndex(mEvent);
                // not using just to see if exceptions are thrown
                MotionEventCompat.getPointerId(mEvent, newPointerIndex);
            } catch ( ArrayIndexOutOfBoundsException e) {
                logFilterError(e, output, counter, newPointerIndex, -42);
            } catch ( IllegalArgumentException e ) {
                logFilterError(e, output, counter, newPointerIndex, -42);
            }
        }


    }

    /**
     * Stylus and eraser go to chooseFilter, and finger, mouse and unknown go to filterByLevel. Any
     * other tool type is dropped.
     */
    private boolean isToolAccepted( int toolType, boolean isMultiPacket , byte action)
    {
        if (toolType ==MotionEvent.TOOL_TYPE_STYLUS || toolType ==MotionEvent.TOOL_TYPE_ERASER) //stylus or eraser
        {
            return chooseFilter( toolType, isMultiPacket, action);
        } else if (toolType ==MotionEvent.TOOL_TYPE_FINGER || toolType ==MotionEvent.TOOL_TYPE_MOUSE || toolType==MotionEvent.TOOL_TYPE_UNKNOWN ) {// finger, mouse or unknown
            return filterByLevel(toolType, isMultiPacket, action);
        }else {
            Log.e(tag," what tool type is this ? " + toolType);
        }
        return false;
    }

    /**
     * For the last frame, levels 1, 3, 4, 6 and 7 keep the pen, and other levels keep it only on
     * ACTION_DOWN or ACTION_POINTER_DOWN. For earlier frames, levels 3 and 6 drop it on
     * ACTION_MOVE, and other levels keep it.
     */
    private boolean chooseFilter(int toolType, boolean isMultiPacket, byte action) {

        if (isMultiPacket) {
            if (level != 1
                    && level != 3
                    && level != 4
                    && level != 6
                    && level != 7
            ) {
                return filterByButton(toolType, isMultiPacket, action);
            }

            return decide(toolType, level == 1 | level == 3 | level ==4 | level ==6 | level ==7 , isMultiPacket);
        }
        //not multiPacket, single packet only
        else {
            if ( level == 3 || level ==6) {
                return filterTouch(toolType, isMultiPacket, action);
            }

            return decide(toolType, true, isMultiPacket);
        }
    }


    private boolean filterTouch(int toolType, boolean isMultiPacket, byte action) {
        return decide(
            toolType,
            (action != MotionEvent.ACTION_MOVE),
            isMultiPacket
        );
    }

    /**
     * Only acceptPenTouch decides the result; tool type and frame position are ignored.
     */
    private boolean decide(int toolType, boolean acceptPenTouch, boolean isMultiPacket) {
        return acceptPenTouch;
    }

    private boolean filterByButton(int toolType, boolean isMultiPacket, byte action) {
        return decide( toolType,
        (action == MotionEvent.ACTION_DOWN ||action == MotionEvent.ACTION_POINTER_DOWN),
            isMultiPacket);
    }


    /**
     * For the last frame, only levels 6 and 7 keep fingers, mice and unknown tools. For earlier
     * frames, levels 1, 5 and 7 keep them, level 6 keeps them except on ACTION_MOVE, and all other
     * levels drop them.
     */
    private boolean filterByLevel(
            int toolType,
            boolean isMultiPacket,
            byte action
    ) {
        if (isMultiPacket) {
            if ( level ==6 || level ==7 ) {
                return decide(toolType, true, isMultiPacket);
            } else {
                return decide(toolType, false, isMultiPacket);
            }

        } else { //single packet

            if (level == 1 || level ==5 ){
                return decide(toolType, true, isMultiPacket);
            }

            if( level == 6) {
                if (action != MotionEvent.ACTION_MOVE ) {
                    return decide(toolType, true, isMultiPacket);

                }
                return decide(toolType, false, isMultiPacket);
            }


            if ( level ==7) {
                return decide(toolType, true, isMultiPacket);

            }

            return decide(toolType, false, isMultiPacket);

        }


    }

    /**
     * The frame index is also the output index, so output needs at least input.length slots. Slots
     * beyond that are not written but are still checked by checkPointerIds.
     */
    public void filterFrame(RenreriaMotionEvent[] input, MotionEvent[] output ) {

        for ( int frame = 0 ; frame < input.length; frame ++) {
            filterPointers(input[frame], output, frame == (input.length -1));
            fillEvent(input[frame], output, frame);
        }

        checkPointerIds(output);

   }

    /**
     * There is no range check here; a value outside 0..7 matches none of the listed levels in the
     * filters.
     */
    public void setLevel(int level){
        Log.w(tag,"set filtering level to "+level);
        this.level = level;
    }

}
