/*
 * Turns raw integer readings into a pressure fraction between rawMin and rawMax and tracks press
 * timing, then packages both into a PressureSample. Subclasses implement parse and fill rawMin,
 * rawMax, pointerId and rawValue; setRawValue clamps the reading, and recordTouchTime stamps it.
 * Each pressure read calls computePressure afresh from the current fields, so results follow
 * whatever the subclass set last. A timestamp of -1 means "not yet recorded" or "no press in
 * progress".
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;
import android.util.Log;

import com.renreria.android.library.RenreriaLibrary;

/**
 * BasePacketParser decodes bluetooth packet data into an object with an easily evaluated pressure
 * value, the timestamp of the last packet and the time the current pressure started.
 */
public abstract class BasePacketParser {
    protected RenreriaLibrary.RenreriaParserCallback callback;
    protected boolean overflowed = false;
    protected int pointerId;
    protected int rawMin;
    protected int rawMax;
    protected int rawValue;
    /**
     * Uptime in ms of the last recordTouchTime call, -1 before the first one.
     */
    private long lastTouchTime = -1;
    /**
     * Uptime at which the current nonzero press began, or -1 while pressure is near zero.
     */
    private long touchStartTime = -1;
    protected boolean hasStarted = false;

    BasePacketParser(RenreriaLibrary.RenreriaParserCallback callback) {
        this.callback = callback;
    }

    private float computePressure() {
        // Cases A and B only arise if rawValue was written directly or the range moved after
        // setRawValue clamped it.
        if (rawValue > rawMax) {
            Log.e("Parser", "Case A");
            return 1;
        } else if (rawValue < rawMin) {
            Log.e("Parser", "Case B");
            return 0;
        } else if (rawMax == 0) {
            // rawMax is zero until a subclass sets it (int default), so the division below is
            // skipped and the callback is told to reset on every such read.
            callback.onParserReset();

            return 0.001f;
        } else {

            float value = (float) rawValue; //current value
            float min = (float) rawMin;
            float max = (float) rawMax;

            // Linear scaling, e.g. min 0, max 1000, raw 250 gives 250 / 1000 = 0.25.
            float dividend = (value - min);
            float divisor = (max - min);
            float result = dividend / divisor;

            // With a negative minimum a zero reading is reported as no pressure, e.g. min -100,
            // max 100, raw 0 would scale to 0.5 but returns 0.
            if (GeometryUtil.isNearZero((float) rawValue) && rawMin < 0) {
                return 0;
            } else if (GeometryUtil.isNearZero((float) rawValue) && !(GeometryUtil.isNearZero(result))) {
                //this indicates a serious error in the packet calculations
                Log.e("Parser", "SERIOUS ERROR Case D " + rawValue + " - " + rawMin+ " / " + rawMax+ " - " + rawMin);
                Log.e("Parser" , " " + (rawValue - rawMin) + " " + (rawMax  - rawMin) + "pressure calc: " + result);
                return result;
            } else {
                return result;
            }
        }

    }

    public abstract void parse(BluetoothGattCharacteristic characteristic);

    public PressureSample buildSample() {

        // computePressure runs up to twice here; when rawMax is zero each run fires onParserReset
        // again. A near-zero sample carries downTime 0.
        if (GeometryUtil.isNearZero(computePressure())) {
            return new PressureSample(computePressure(), pointerId, lastTouchTime, 0);
        } else {
            return new PressureSample(computePressure(), pointerId, lastTouchTime, touchStartTime);
        }

    }

    protected void recordTouchTime() {
        lastTouchTime = SystemClock.uptimeMillis();
        // A near-zero reading ends the press; the first nonzero reading after it starts a new one,
        // and later nonzero readings keep the original start.
        if (GeometryUtil.isNearZero(computePressure())) {
            touchStartTime = -1;
        } else {
            if (touchStartTime == -1) {
                touchStartTime = lastTouchTime;
            }
        }
    }

    protected void setRawValue(int value) {
        // Clamping runs min first, then max, so if rawMin exceeds rawMax the value ends up at
        // rawMax.
        if (value < rawMin) {
            value = rawMin;
        }

        if (value > rawMax) {
            value = rawMax;
        }

        rawValue = value;

        if (GeometryUtil.isNearZero(computePressure())) {

            // Pointer id 0 never triggers onParserValue, even at near-zero pressure.
            if (pointerId != 0) {
                callback.onParserValue(pointerId);
            }
        }
    }

}
