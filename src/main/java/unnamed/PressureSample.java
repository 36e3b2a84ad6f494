/*
 * Holds one pressure reading with its pointer index, the uptime of its packet and the uptime its
 * press began. Lifetime and age are derived from these on demand, and age depends on the current
 * clock.
 */
package unnamed;

import android.os.SystemClock;

public class PressureSample {
    private float pressure;
    int pointerIndex;
    public long timestamp;
    private long downTime;

    PressureSample(float pressure, int sampleIndex, long timestamp, long downTime) {
        this.pressure = pressure;
        this.pointerIndex = sampleIndex;
        this.timestamp = timestamp;
        this.downTime = downTime;
    }

    public float getPressure() {
        return pressure;
    }

    /**
     * Near-zero pressure gives -1; otherwise e.g. timestamp 5200 and downTime 5000 give 200 ms.
     */
    public long getPressureLifetime() {
        if (GeometryUtil.isNearZero(pressure)) {
            return -1;
        }
        return timestamp - downTime;
    }

    /**
     * return The age of the current packet in ms
     */
    public long getPacketAge() {
        // Uses the same uptime clock as the parser's timestamps, so ages are comparable.
        return SystemClock.uptimeMillis() - timestamp;
    }

    @Override
    public String toString() {
        // Reads the clock through getPacketAge, so the output changes between calls.
        return " {pressure: " + pressure + " timestamp: " + timestamp + " downtime: " + downTime + " packet age: " + getPacketAge() + " pressure lifetime: " + getPressureLifetime() + "} ";
    }
}
