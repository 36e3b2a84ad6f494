/*
 * Holds, in static fields shared by the whole program, the touch currently taken as the stylus and
 * a copy of the previous one. It also keeps the lag start time, a hover flag and a phantom flag.
 * setStylus and clearStylus start and end a stylus touch. Between those calls, evaluatePacket and
 * updatePhantomStylus judge each pressure sample against that touch's jump flag, size and lag. Lag
 * is measured from a start time that callers set, and -1 means no lag is running.
 */
package unnamed;

import android.graphics.PointF;
import android.util.Log;

public class StylusTouchTracker {
	//The current stylus touch, or null when there is none.
	static TrackedTouch stylusTouch = null;
	static TrackedTouch lastStylusTouch = null;
	private static long lagStartTime = -1;

	//whether the stylus is currently hovering.
	private static boolean hovering = false;
	private static boolean phantomStylus = false;
	//enables recording of the stylus delay when a touch becomes the stylus.
	private static boolean logEnabled = false;
	private static boolean debugLogging = false;

	/**
	 * The checks run in a fixed order and the first match wins: jump, zero size, lag past the
	 * timeout, then zero pressure. Example: if timeoutMs were 200, near-zero pressure with 300 ms
	 * of lag gives LAG_THRESHOLD_REACHED_EVENT, while the same pressure with 100 ms of lag gives
	 * BEGIN_HOVER_EVENT.
	 */
	public static EventStatus evaluatePacket(PressureSample packet) {
		if(stylusTouch == null)
			return EventStatus.EVENT_NOT_BAD ;
		if(StylusTouchTracker.stylusTouch.hasJump())
			return EventStatus.JUMP_EVENT;
		if(GeometryUtil.isNearZero(StylusTouchTracker.stylusTouch.getSize()))
			return EventStatus.ANDROID_SIZE_ZERO_EVENT;
		if(isLagThresholdExceeded(packet))
			return EventStatus.LAG_THRESHOLD_REACHED_EVENT;
		if(GeometryUtil.isNearZero(packet.getPressure()))
			return EventStatus.BEGIN_HOVER_EVENT;
		return EventStatus.EVENT_NOT_BAD;
	}

	public static void setLagStartTime(long lagStartTime) {
		StylusTouchTracker.lagStartTime = lagStartTime;
	}

	public static void setStylus(TrackedTouch touch) {
		// The field is set before the null check, so passing null also drops the current stylus
		// without saving it as lastStylusTouch.
		StylusTouchTracker.stylusTouch = touch ;
		if(touch == null){
			Log.e("TheStylusTouch","trackedtouch just set as stylus doesnt exist -");
			return;
		}
		// The touch object itself is switched to the stylus tool type.
		touch.setStylusTool();
		if(debugLogging){
			long age = StylusTouchTracker.stylusTouch.getAge();
			Log.d("TheStylusTouch","setting touch "+ StylusTouchTracker.stylusTouch.getId() + " as stylus. Age: " + age );
			if(logEnabled){
				DelayStats.recordDelay(age);
			}
		}
	}

	public static void setHovering(boolean hovering) {
		StylusTouchTracker.hovering = hovering;
	}

	public static boolean hasStylus(){
		if(stylusTouch == null){
			return false;
		}
		return true;
	}

	public static int getStylusId(){
		if(stylusTouch == null){
			return -1;
		}
		return stylusTouch.getId();
	}

	public static boolean isSameAsStylus(TrackedTouch touch) {
		if(stylusTouch == null){
			return false;
		}
		// True only while the stylus is flagged phantom and the ids match.
		if(!phantomStylus){
			return false;
		}
		return touch.getId() == stylusTouch.getId();
	}

	public static boolean isLagThresholdExceeded(PressureSample corrected ) {
		// Lag counts only when pressure is near zero, so a stylus that is pressing never passes
		// this test.
		if(!GeometryUtil.isNearZero(corrected.getPressure())){
			return false;
		}
		if(stylusTouch == null){
			Log.e("TheStylusTouch", " checking for pressure on null stylus");
			return false;
		}
		if( getLagTime() > StylusLabeler.timeoutMs ) {
			Log.i("TheStylusTouch", "exceeded Lag time " + getLagTime());
			return true; // Lag threshold reached
		}
		return false; // Lag threshold not reached
	}

	public static String describeStylus() {
		// Expects a current stylus, since stylusTouch is dereferenced directly.
		return  " THE STYLUS: "
				+ " " + stylusTouch.toString()
				+ " " + "isHovering " + hovering
				+ " " + "lagTime " + getLagTime()
				+ " " + "isPhantomStylus: " + isPhantomStylus() ;
	}

	/**
	 * Updates whether the current stylus is a phantom stylus, based on the
	 * latest pressure packet and the state of the stylus touch.
	 *
	 * @return true, if the stylus is now a phantom stylus
	 */
	public static boolean updatePhantomStylus(PressureSample pressurePacket) {
		TrackedTouch touch = stylusTouch;
		if(touch == null) {
			return false;
		}
		// Any one of these conditions marks the stylus phantom; otherwise the flag is cleared, so
		// it reflects only the latest sample. With no stylus the flag keeps its old value.
		if( isLagThresholdExceeded(pressurePacket) || (GeometryUtil.isNearZero(pressurePacket.getPressure()) )|| touch.hasJump() || GeometryUtil.isNearZero(touch.getSize())) {
			phantomStylus = true;
		}else{
			phantomStylus = false;
		}
		if(phantomStylus && debugLogging) {
			boolean androidSizeIs0Stylus = touch.isStylusTool() && touch.getSize() == 0;
			Log.i("TheStylusTouch", "lag ??  (packet.getPressure() ==0)" + (GeometryUtil.isNearZero(pressurePacket.getPressure())) + ", jumpedd " + touch.hasJump() + ", mAndroidTouchSize==0 " + androidSizeIs0Stylus + ", " + " " + describeStylus());
		}

		return phantomStylus;
	}

	public static TrackedTouch getStylus() {
		return stylusTouch;
	}

	public static void clearStylus() {
		if(stylusTouch != null){
			if(debugLogging){
				Log.e("TheStylusTouch","*************nulling out the stylus touch************ " + stylusTouch.toString());
			}
			hovering = false;
			// A copy is kept so that getStylusPoint and getLastStylusTime can still answer after
			// the touch is gone.
			lastStylusTouch = stylusTouch.copy();
			resetLagStartTime();
			stylusTouch = null;
		}
	}

	public static PointF getStylusPoint() {
		if(stylusTouch != null){
			return stylusTouch.getPoint();
		}
		if(lastStylusTouch != null){
			return lastStylusTouch.getPoint();
		}
		// (-100, -100) is returned when no stylus has been seen yet.
		return new PointF(-100,-100);
	}

	public static PointF getLastStylusPoint() {
		if(lastStylusTouch != null){
			return lastStylusTouch.getPoint();
		}
		return new PointF(-100,-100);
	}

	public static long getLastStylusTime() {
		if(lastStylusTouch != null){
			return lastStylusTouch.getEventTime();
		}
		return 0;
	}

	public static boolean isHovering() {
		return hovering;
	}

	public static void resetPhantomStylus() {
		phantomStylus = false;
	}

	public static boolean hasStylusJumped() {
		if(stylusTouch != null){
			return stylusTouch.hasJump();
		}
		return false;
	}

	public static long getLagStartTime() {
		return lagStartTime;
	}

	public static boolean isLagging() {
		return getLagStartTime() >= 0;
	}

	public static void resetLagStartTime() {
		setLagStartTime(-1);
	}

	/**
	 * Example: with lag started at 1000 and a stylus event time of 1250, the result is 250. It is
	 * -1 when there is no stylus and 0 when no lag start is set.
	 */
	public static long getLagTime() {
		if(stylusTouch == null){
			Log.e("TheStylusTouch","asking for lag time when stylus is null");
			return -1;
		}
		if(getLagStartTime() == -1){
			return 0;
		}
		return (stylusTouch.getEventTime()  - getLagStartTime());
	}

	public static boolean isPhantomStylus() {
		return phantomStylus;
	}
}
