package unnamed;

import android.util.Log;

import com.renreria.android.library.RenreriaLibrary;

import java.util.ArrayList;

/**
 * Detects and deals with predicted stylus jumps
 *
 *
 */
public class StylusJumpDetector {
    private static boolean debug;

    /**
     * checks whether the stylus jumped too far between its tracked and its new position
     * @return true if the stylus jumped too far
     */
    public static boolean isJumpTooFar(TrackedTouch updatedTouch, TrackedTouch newPosition, int action, ArrayList<TrackedTouch> pointers) {
        // A missing touch is reported as no jump.
        if (updatedTouch == null || newPosition == null) {

            Log.e("Predictor", "there's an error someplace else, don't make it worse");
            return false;
        }


        double distance = GeometryUtil.distance(updatedTouch.posX, updatedTouch.posY, newPosition.posX, newPosition.posY);
        // A jump means strictly more than 100. For example, a move from (0,0) to (60,80) is
        // exactly 100 and is not a jump.
        boolean jumped = Math.abs(distance) > 100;

        if(debug) {
            Log.i("Predictor", "stylus: " + " size " + newPosition.getSize() + " jumped: " + jumped + " prev size > 1: " + (PointerTracker.pointerCount > 1) + " size() == previousEventSize -1: "
                    + (pointers.size() == PointerTracker.pointerCount - 1) + updatedTouch.describeCoordinates() + newPosition.describeCoordinates() + " "
                    + GeometryUtil.actionName(action) + " " + newPosition.getEventTime());
        }
        if (jumped && PointerTracker.pointerCount > 1) {


            if(debug) {

                Log.e("Predictor", newPosition.getPoint() + " updatedTouch time " + newPosition.getEventTime() +
                        " JUMPED TOO FAR " + updatedTouch.toString());
            }
            // A detected jump with more than one pointer in the previous event sets sessionActive.
            RenreriaLibrary.sessionActive = true;
            return true;
        } else if (jumped) {
            Log.w("Predictor", "pen jumpedd too far but only one pointer in previous event " + updatedTouch.toString());
            return false;
        }
        return false;
    }
}
