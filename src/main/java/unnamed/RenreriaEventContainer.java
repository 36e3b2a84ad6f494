/*
 * Holds the events made from one input event. splitEvents is the working list, and splitBadEvents
 * moves its first entry out into two copies held in badEvents, which the bad-event setters then
 * edit one at a time. mergeEvents and toString walk both arrays through countValid, so a null
 * array, or one whose first slot is null, counts as empty. status starts as EVENT_NOT_BAD and
 * changes only through setStatus.
 */
package unnamed;

import android.util.Log;

public class RenreriaEventContainer {

	EventStatus status;
	public RenreriaMotionEvent [] badEvents = null;

	public RenreriaMotionEvent [] splitEvents;

	public RenreriaEventContainer(RenreriaMotionEvent [] splitEvents){
		status = EventStatus.EVENT_NOT_BAD;
		this.splitEvents = splitEvents ;
	}

	/**
	 * Checks only the first slot: if it is non-null the whole array length is counted, otherwise
	 * 0.
	 */
	private int countValid(RenreriaMotionEvent[] renreriaMotionEvents) {
		if (renreriaMotionEvents == null || renreriaMotionEvents[0] == null) {
			return 0;
		}
		return renreriaMotionEvents.length;
	}

	private void warnIfNullFirst(RenreriaMotionEvent[] splitEvents, RenreriaMotionEvent[] badEvents) {
		if (splitEvents != null && splitEvents[0] == null) {
			Log.w("RenreriaEventContainer", "splitEvents[0] == null ");

		}

	}

	/**
	 * Shifts the remaining entries into a fresh array; when one or no entry is left the field
	 * becomes null, which hasEvents and countValid treat as empty.
	 */
	private void removeFirstSplit() {
		if (splitEvents.length <= 1) {
			splitEvents = null;
			return;
		}
		RenreriaMotionEvent[] split = new RenreriaMotionEvent[splitEvents.length - 1];
		for (int i = 1; i < splitEvents.length; i++) {
			split[i - 1] = splitEvents[i];
		}
		splitEvents = split;
	}

	/**
	 * Expects badEvents to hold two events, as splitBadEvents leaves it.
	 */
	public void setBadActionIndex(byte actionIndex) {
		badEvents[0].actionIndex = actionIndex;
		badEvents[1].actionIndex = actionIndex;
	}

	public void setBadToolType(int toolType, int which) {
		if (badEvents == null) {
			Log.e("RenreriaEventContainer", "bad events is null");
			return;
		}
		badEvents[0].pointerProperties[which].toolType = toolType;
	}

	public void setStatus(EventStatus status){
		this.status =status;
	}

	public boolean hasEvents() {
		if(splitEvents == null || splitEvents[0] == null){
			return false;
		}
		return true;
	}

	public void clearSplitEvents() {
		splitEvents = null;
	}

	public void setFirstBadAction(byte action) {
		badEvents[0].action = action;
	}

	/**
	 * The tool type also goes onto every split event, even when there are no bad events.
	 */
	public void setSecondBadToolType(int toolType, int which) {
		if (badEvents == null) {
			Log.e("RenreriaEventContainer", "bad events is null");
		} else {
			badEvents[1].pointerProperties[which].toolType = toolType;
		}
		setSplitToolType(toolType, which);
	}


	public void setSecondBadAction(byte action) {
		badEvents[1].action = action;
	}

	public void setSplitToolType(int toolType, int which) {
		int num = countValid(splitEvents);
		for(int i=0; i< num; i++) {
			splitEvents[i].pointerProperties[which].toolType = toolType;
		}
	}

	/**
	 * Returns the bad events followed by the split events.
	 */
	public RenreriaMotionEvent[] mergeEvents() {
		warnIfNullFirst(splitEvents, badEvents);
		int num_bad  = countValid(badEvents);
		int num_split = countValid(splitEvents);
		// Example: two bad and three split events give an array of five, with the bad ones at 0
		// and 1 and the split ones at 2 to 4.
		RenreriaMotionEvent[] res = new RenreriaMotionEvent[num_bad+num_split];
		int j=0;
		for(int i=0; i< num_bad; i++){
			res[j++] = badEvents[i];
		}
		for(int i=0; i <num_split; i++){
			res[j++] = splitEvents[i];

		}
		return res;
	}

	public void splitBadEvents() {
		if (splitEvents == null) {
			Log.e("RenreriaEventContainer", "splitEvents is null");
		}
		// Both bad events are separate deep copies of the first split event, so editing one leaves
		// the other alone. That event is then dropped, so three split events become two bad and
		// two split.
		badEvents = new RenreriaMotionEvent[2];
		badEvents[0] = splitEvents[0].copy();
		badEvents[1] = splitEvents[0].copy();
		removeFirstSplit();
	}

	public void setSplitAction(byte action) {
		int num = countValid(splitEvents);
		for(int i=0; i< num; i++){
			splitEvents[i].action = action;
		}

	}

	public boolean hasNoBadEvents(){
		return badEvents == null;
	}

	/**
	 * Advances the time of the second bad event by one and makes it its down time too.
	 */
	public void advanceSecondEventTime() {
		// Example: eventTime 1000 becomes 1001 and downTime is set to 1001, so the two times are
		// equal.
		badEvents[1].eventTime++;
		badEvents[1].downTime = badEvents[1].eventTime;
	}

	public String toString(){
		warnIfNullFirst(splitEvents, badEvents);
		int num_bad  = countValid(badEvents);
		int num_split = countValid(splitEvents);
		String res = "Event Container ";
		for(int i=0; i< num_bad; i++){
			res += i+" be " + badEvents[i].toString()+"\n";
		}
		for(int i=0; i <num_split; i++){
			// Numbering continues past the bad events, matching the positions mergeEvents gives
			// them.
			res += num_bad + i +" se " + splitEvents[i].toString()+"\n";
		}
		return res;
	}
}
