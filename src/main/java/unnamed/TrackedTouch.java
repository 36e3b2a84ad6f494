/*
 * Tracks one touch pointer over time: its current and previous position, the times of its last two
 * updates, its size and tool type. It also carries flags and scores that other code fills in while
 * judging whether the touch is a stylus. update moves the current position and time into the
 * previous slots before storing the new ones. Two static fields are shared by all instances:
 * nextSerial hands out serial numbers in creation order, and maxSize keeps the largest size seen
 * on any touch. copy builds a new instance through the second constructor and then copies the
 * fields across.
 */
package unnamed;

import android.graphics.PointF;
import android.view.MotionEvent;

//The touch chosen as the stylus is handed over to StylusTouchTracker.
public class TrackedTouch {

	public long pastPointLifetime, pastPointTime;
	public float posX, posY;
	private float prevX, prevY;

	// serial number assigned on creation, independent of the pointer id.
	public int serial;
	static int nextSerial = 0;
	private long eventTime;
	private long previousEventTime;
	public long lastTime;
	//This does not change from when we get the down.
	public final long createdTime;
	private int moveCount;
	private float size;

	private boolean readyToRemove;
	private int id;
	private boolean markedForRemoval;

	private int toolType;

	private boolean hasJump;

	public float proximityToStylus;
	public boolean filteredByCenterOfMass;
	public boolean filteredByTimeStamp;
	public boolean filteredByRejectionZone;
	private boolean iosRejected;
	public boolean filteredByExistingStylus;
	public boolean filteredByPenProximity;
	public boolean filteredByTouchSize;
	public boolean filteredByLagTime;
	/**
	 * Only grows; each constructor and each update raises it when a larger size comes in.
	 */
	static float maxSize = 0;
	public boolean filteredByPhantomSize;
	public boolean hasPhantomJumped;
	public float handPosition;
	public float speedIfStylus;
	public float distanceFromCenterOfMass;
	public float scoreTotal;

	TrackedTouch(int i, float x, float y, int tool, long t, float size){
		this.posX = x;
		this.posY = y;
		// (-1, -1) marks that there is no earlier position yet; getPreviousPoint returns it until
		// the first update.
		this.prevX = -1;
		this.prevY=-1;
		//touches with the tool value -6702 get no serial of their own
		if( tool == -6702){
			this.serial = Integer.MIN_VALUE;
		}else{
			this.serial = nextSerial++;
		}
		this.createdTime = t;
		this.eventTime = t;
		this.id = i;
		this.moveCount = 0;
		this.size= size;
		this.toolType = tool;
		if(size>maxSize){
			maxSize = size;
		}
		this.hasJump=false;
		this.iosRejected = false;
		// Starts at 300 until other code sets it.
		this.proximityToStylus = 300;
		this.filteredByTimeStamp = false;
		this.filteredByTouchSize = false;
		this.filteredByPenProximity = false;
		this.filteredByCenterOfMass = false;
		this.filteredByRejectionZone = false;
		this.markedForRemoval = false;
		this.filteredByExistingStylus = false;
		this.filteredByPhantomSize = false;
		this.hasPhantomJumped = false;
	}

	/**
	 * Leaves serial, eventTime, previousEventTime and the filter flags at Java defaults and does
	 * not advance nextSerial. copy sets the fields it needs right after calling it.
	 */
	TrackedTouch(int i, float x, float y, int tool, long t, float size, boolean createPrev){
		this.id = i;
		this.posX = x;
		this.posY = y;
		this.toolType = tool;
		this.createdTime = t;
		this.size = size;
		this.prevX = -1;
		this.prevY=-1;
		this.moveCount=0;
		if(size>maxSize){
			maxSize = size;
		}
	}

	/**
	 * Example: with both times at 500 the result is 1 instead of 0; any other difference is
	 * returned unchanged.
	 */
	public long getDurationNonZero() {
		long duration = getTimeSinceLast();
		if(duration ==0){
			duration =1;
		}
		return duration;
	}

	public long getPreviousEventTime(){
		return previousEventTime;
	}
	public  boolean isFingerTool(){
		if( toolType == MotionEvent.TOOL_TYPE_FINGER ){
			return true;
		}
		return false;
	}

	public boolean isIosRejected() {
		return iosRejected;
	}

	public void setIosRejected() {
		iosRejected = true;
	}

	public String describeFilters() {
		// Returns an empty string when no flag is set; each set flag adds its name with a leading
		// space.
		String msg = "";
		if(hasPhantomJumped){
			msg += " hasPhantomJumped";
		}
		if(filteredByExistingStylus){
			msg += " fileredBecauseAlreadyHadStylusOnDown";
		}
		if(filteredByTimeStamp){
			msg += " filteredByTimeStamp";
		}
		if(filteredByTouchSize){
			msg += " filteredByTouchSize";
		}
		if(filteredByPenProximity){
			msg += " filteredByPenProximity";
		}
		if(filteredByCenterOfMass){
			msg += " filteredByCenterOfMass";
		}
		if(filteredByRejectionZone){
			msg += " filteredByRejectionZone";
		}
		if(filteredByPhantomSize){
			msg += " filteredByPhantomSize";
		}

		if(filteredByLagTime){
			msg += " filteredByLagTime";
		}

		return msg;
	}


	public TrackedTouch copy(){
		TrackedTouch newTouch = new TrackedTouch(id, posX, posY, toolType, createdTime, size, false);
		newTouch.prevX = prevX;
		newTouch.prevY = prevY;
		// The serial is copied rather than drawn again, so a copy keeps the identity of the
		// original.
		newTouch.serial = this.serial;
		newTouch.eventTime = eventTime;
		newTouch.moveCount = moveCount;
		newTouch.readyToRemove = readyToRemove;
		newTouch.moveCount = moveCount;
		newTouch.hasJump = hasJump;
		newTouch.markedForRemoval = markedForRemoval;
		newTouch.proximityToStylus = proximityToStylus;
		newTouch.filteredByTimeStamp = filteredByTimeStamp;
		newTouch.filteredByTouchSize = filteredByTouchSize;
		newTouch.filteredByPenProximity = filteredByPenProximity;
		newTouch.filteredByCenterOfMass = filteredByCenterOfMass;
		newTouch.filteredByRejectionZone = filteredByRejectionZone;
		newTouch.iosRejected = iosRejected;
		newTouch.filteredByExistingStylus = filteredByExistingStylus;
		newTouch.filteredByPhantomSize = filteredByPhantomSize;
		newTouch.hasPhantomJumped = hasPhantomJumped;
		newTouch.handPosition = this.handPosition;
		newTouch.speedIfStylus = this.speedIfStylus;
		newTouch.lastTime = this.lastTime;
		newTouch.distanceFromCenterOfMass = this.distanceFromCenterOfMass;
		return newTouch;
	}

	public void update(float x2, float y2, long t, float touchSize) {
		this.size = touchSize;
		// The old event time moves into previousEventTime before the new one is stored, so
		// getTimeSinceLast measures the gap between the last two updates.
		this.previousEventTime = eventTime;
		this.eventTime = t;
		if(touchSize>maxSize){
			maxSize = touchSize;
		}
		
		if(isUnknownTool()){
			// Example: for a touch created at 1000 and updated at 1150, the age is 150, so an
			// unknown tool becomes a finger on this update.
			if(getAge()>100){
				//an unknown tool lasting more than 100 ms is treated as a finger
				setFingerTool();
			}
		}
		
		prevX = posX;
		prevY = posY;
		posX = x2;
		posY = y2;
		moveCount++;
		return;
	}


	public void setHasJump( boolean b) {
		this.hasJump = b;
	}

	public boolean isUnknownTool(){
		if(this.toolType == MotionEvent.TOOL_TYPE_UNKNOWN){
			return true;
		}
		return false;
	}

	@Override
	public Object clone() {
		return  copy();
	}

	public void setStylusTool() {
		toolType = MotionEvent.TOOL_TYPE_STYLUS;
	}

	public boolean isStylusTool() {
		if(toolType == MotionEvent.TOOL_TYPE_STYLUS){
			return true;
		}
		return false;
	}
	public void setFingerTool(){
		toolType = MotionEvent.TOOL_TYPE_FINGER;
	}

	public int getId() {
		return this.id;
	}

	/**
	 * Returns a new PointF on each call, so changing it does not move the touch.
	 */
	public PointF getPoint(){
		return new PointF(posX, posY);
	}

	public String describeToolType() {
		// Unknown tool types also show their age, since update turns them into fingers after 100
		// ms.
		switch(toolType){
			case MotionEvent.TOOL_TYPE_UNKNOWN:
				return "TOOL_TYPE_UNKNOWN age:" + getAge();
			case MotionEvent.TOOL_TYPE_STYLUS:
				return "TOOL_TYPE_STYLUS";
			case MotionEvent.TOOL_TYPE_FINGER:
				return "TOOL_TYPE_FINGER";
			default:
				return "TOOL_TYPE " + Integer.toString(toolType);
		}
	}

	public PointF getPreviousPoint() {
		return new PointF(prevX, prevY);
	}

	public float getX() {
		return posX;
	}

	public float getY() {
		return posY;
	}

	public void markReadyToRemove() {
		readyToRemove = true;
	}

	public boolean isReadyToRemove() {
		return readyToRemove;
	}

	public long getAge() {
		// Measured to the latest update time, not the clock, so a touch fresh from the first
		// constructor has age 0.
		return this.eventTime - this.createdTime;
	}

	public long getEventTime(){
		return this.eventTime;
	}

	public float getSize() {
		return size;
	}

	public void markForRemoval() {
		this.markedForRemoval = true;
	}

	public boolean isMarkedForRemoval() {
		return this.markedForRemoval;
	}

	public void clearMarkedForRemoval() {
		this.markedForRemoval = false;
		
	}

	public boolean hasJump() {
		return this.hasJump;
	}

	public String describeCoordinates() {
		return "("+posX+","+posY+")";
	}

	public long getTimeSinceLast(){
		// Before the first update previousEventTime is still 0, so this returns the whole event
		// time.
		return this.eventTime - previousEventTime;
	}

	@Override
	public String toString() {
		return "------------------------- serial: " + serial +  " id: " + id + " ---------------------------------- ( "
				+ Float.toString(posX) + ", " + Float.toString(posY) + " )\n"
				+ " type: " + describeToolType() + " isReadyToRemove:" + isReadyToRemove() + " Size: " + size
				+ " Age: " + getAge()
				+ " current event time: " + eventTime
				+ " previous event time: " + previousEventTime
				+ "\n"
				+ "has jump: " + hasJump()
				+ " iosRejected " + iosRejected
				+ "\n"
				+ "proximityToStylus:: " + proximityToStylus
				+ "\n"
				+ "handPosition: " + handPosition
				+ "\n"
				+ "speedIfStylus: "+ speedIfStylus
				+ "\n"
				+ "distanceFromCenterOfMass: "+ distanceFromCenterOfMass
				+ "\n"
				+ "score total " + scoreTotal
				+ "\n"
				+ describeFilters() + "-----------------------------------------------------------"
				;
	}

}
