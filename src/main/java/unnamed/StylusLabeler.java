package unnamed;

import android.graphics.PointF;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.renreria.android.library.RenreriaLibrary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Uses heuristics to separate which is touch is the stylus and which are hands.
 */
public class StylusLabeler {
	private static String tag = "StylusLabeler";
	static ThresholdRange rangeLimits = Constants.pressureRange;
	static long timeoutMs = 300;
	private static boolean debugEnabled;

	static private ArrayList<TrackedTouch> pastPoints = new ArrayList<TrackedTouch>();



	/**
	 * picks the candidate with the best chance of being the stylus
	 */
	private static TrackedTouch selectBestPointer(ArrayList<TrackedTouch> potentialStylusTouches, ArrayList<TrackedTouch> tempRemovals,
												  PressureSample sample) {
		// A starting value of -1 with a >= comparison means ties go to the later candidate. If
		// every score is below -1, the result is null.
		TrackedTouch bestPointer = null;
		float bestValue = -1.0f;
		for (TrackedTouch t : potentialStylusTouches) {

			// The score is mirrored onto the matching touch in PointerTracker's list.
			TrackedTouch removalT = GeometryUtil.findByIdentifier(PointerTracker.getTrackedTouches(), t.getId());

			// need to guard against null here, means we're off sync
			float age = t.lastTime / 1000.0f;
			// The age in seconds is clamped to 0.1, so timeScore runs from 50 at age 0 down to 0 at 0.1 and
			// beyond. For example, 0.05 gives (1 - 0.5) * 50 = 25.
			float max = 0.1f;
			age = Math.min(Math.abs(age), max);
			// 0 if > max, 1 if < max
			float timeScore = (1.0f-age/max)*50.0f;

			float size = t.getSize();

			// With handPosition 200 this gives 0.75, scored 112.5. A hand position past 800 scores
			// negative.
			float xCoord = (800 - t.handPosition) / 800;
			float xCoordScore = xCoord * 150.0f;
			float sizeScore = 80.0f;

			// A size of 0 keeps the flat 80. Otherwise size 0.55 gives (80 - 0.5) / 80 * 100 =
			// 99.375.
			if(size!=0) {
				sizeScore = (80 - Math.min(Math.abs(size - .05f), (80.0f))) / 80.0f;
				sizeScore *= 100.0f;
			}


			// Proximity is capped at 300, so 0 scores 100, 150 scores 50, and 300 or more scores
			// 0.
			float rawProximity = Math.min(t.proximityToStylus, 300.0f);
			float proximity = 1.0f - rawProximity / 300;
			float proximityScore = proximity * 100.0f;

			float rawSpeed = t.speedIfStylus;
			float maxSpeed = 3000.0f;

			// Speed is not capped. The default 800 scores (1 - 800/3000) * 100 ≈ 73.3, and
			// anything above 3000 scores negative.
			float speed = 1.0f - rawSpeed / maxSpeed;
			float speedScore = speed*100.0f;


			float rawSeparation = t.distanceFromCenterOfMass;
			float maxSeparation = 300.0f;
			// Separation 150 gives 0.5, scored 50. The cap at 300 keeps this term at 100 or below.
			float separation = Math.min(rawSeparation, maxSeparation) / maxSeparation;
			float separationScore = separation * 100.0f;

			float fingerToolScore = t.isFingerTool() ? -100.0f : 0.0f;
			float jumpScore = t.hasPhantomJumped ? -50.0f : 0;
			float score = timeScore + xCoordScore + sizeScore + proximityScore + speedScore + separationScore + fingerToolScore + jumpScore;
			t.scoreTotal = score;// for debug

			if (score >= bestValue) {
				bestPointer = t;
				bestValue = score;

			}
			removalT.scoreTotal = score;
		}

		for (TrackedTouch t : potentialStylusTouches) {
			if (t == bestPointer) {
				GeometryUtil.isNearZero(sample.getPressure());
			}
		}

		return bestPointer;

	}

	/**
	 * Runs through the list of past removed points and removes ones that are too old,
	 * also cleans up the list so no copies are left
	 */
	private static void removeExpiredPoints() {
		for (int i =0; i < pastPoints.size();i++) {
			TrackedTouch t = pastPoints.get(i);
			// Times are uptime milliseconds. pastPointTime is when the entry was stored, and
			// pastPointLifetime is its lifetime from setTimeout (80, 240 or 320).
			if (SystemClock.uptimeMillis() - t.pastPointTime > t.pastPointLifetime) {
				t.markReadyToRemove();

			}
		}
		// clean up
		Iterator<TrackedTouch> iterator = pastPoints.iterator();
		// Removing through the iterator avoids ConcurrentModificationException. Entries already
		// marked ready to remove by other code are dropped here too.
		while(iterator.hasNext()){
			TrackedTouch aPoint = iterator.next();
			if(aPoint.isReadyToRemove()){
				iterator.remove();
			}
		}
	}

	/**
	 * Blend stylus position with past position, what if we've been blending for too long?
	 */
	private static void blendPredictedPoint(TrackedTouch potentialStylus) {
		// Milliseconds since the stylus's previous event.
		long length = SystemClock.uptimeMillis() - StylusTouchTracker.getStylus().getPreviousEventTime();

		// weight of the new position, between 0.5 and 1
		double blend = Math.max(Math.min(length, 5) / 5.0, 0.5);
		// For example, 2 ms gives 0.4, raised to 0.5, so the point moves halfway. 5 ms or more
		// gives 1, and the new position replaces the old. Negative lengths also clamp to 0.5.
		float newer = (float) blend;
		PointF stylusPoint = StylusTouchTracker.getStylusPoint();
		stylusPoint.x = potentialStylus.getX()*newer + stylusPoint.x*(1-newer);
		stylusPoint.y = potentialStylus.getY()*newer + stylusPoint.y*(1-newer);
	}

	/**
	 * call out a long timeout in case pointer has moved a long way
	 */
	private static void setTimeout(TrackedTouch newPoint, double distance) {

		// This is how long a stored past point lives. Distances over 150 get 320, over 75 get 240,
		// and anything else gets 80. Exactly 150 falls in the 240 band.
		newPoint.pastPointLifetime = 80;

		if (distance > 150) {
			newPoint.pastPointLifetime = 320;
		} else if (distance > 75) {
			newPoint.pastPointLifetime = 240;
		} else {
			newPoint.pastPointLifetime = 80;
		}

	}

	/**
	 * Update where the pointer is, or is likely to be if this is the stylus
	 * This should be done before history events are processed, since we
	 * want to accurately track everything's history
	 */
	private static void moveTrackedTouch(TrackedTouch newLocation, int action, ArrayList<TrackedTouch> TrackedTouches, MotionEvent e, PressureSample sample) {
		if(newLocation == null) {
			Log.e(tag, "TrackedPointer updatedTouch is null");
			return;
		}
		if(TrackedTouches == null) {
			Log.e(tag, "TrackedTouches is null in moveTrackedTouch");
			return;
		}

		TrackedTouch touch = GeometryUtil.findByIdentifier(TrackedTouches, newLocation.getId());
		if (touch == null) {

			Log.e(tag, "Tried to move nonexistant touch " + newLocation.getId());
			return;

		}


		if (touch.isStylusTool()) {
			if(action == MotionEvent.ACTION_UP && touch.getId() == e.getPointerId(e.getActionIndex())) {
				if(debugEnabled)
					Log.w(tag, "move stylus on its up " + newLocation.getEventTime());

			}

			// While hasJump is set, a stylus touch is not moved, but the phantom stylus below is
			// still updated from the sample.
			if (!touch.hasJump()) {


				if(StylusJumpDetector.isJumpTooFar(touch, newLocation, action, TrackedTouches)) {
					handleStylusJump(touch, newLocation);
				} else {
					touch.update(newLocation.posX, newLocation.posY, newLocation.getEventTime(), newLocation.getSize());
				}

			}
			StylusTouchTracker.updatePhantomStylus(sample);
		} else {
			touch.update(newLocation.posX, newLocation.posY, newLocation.getEventTime(), newLocation.getSize());
		}
	}

	/**
	 * handles what do when the stylus jumped to far, and does a simple freeze ahead smoothing
	 */


	private static void handleStylusJump(TrackedTouch updatedTouch, TrackedTouch trackedJump) {

		// Keeps the old coordinates but takes the new event time and size, freezing the stylus
		// where it was before the jump.
		updatedTouch.update(updatedTouch.posX, updatedTouch.posY, trackedJump.getEventTime(), trackedJump.getSize());
		updatedTouch.setHasJump(true);
		if(StylusTouchTracker.isHovering())
		if(debugEnabled)
			Log.w(tag, "hovering stylus has jumped");

		updatedTouch.setIosRejected();
		updatedTouch.pastPointTime = SystemClock.uptimeMillis(); // catch down events that happen right after


		// The stored mark makes removeNearPastPoints reject downs within 75 of the frozen spot
		// until its timeout runs out.
		TrackedTouch stoppingMark = updatedTouch.copy();
		pastPoints.add(stoppingMark);
		setTimeout(stoppingMark, GeometryUtil.distance(StylusTouchTracker.getStylusPoint(), updatedTouch.getPoint()));
	}

	/**
	 * Only the pointer at pointerIndex is added as a new touch. Every other pointer in the event
	 * is applied as a move first.
	 */
	public static void handleDown(MotionEvent e, int pointerIndex, int pointerId, PressureSample sample, ArrayList<TrackedTouch> TrackedTouches) {
		for (int k = 0; k < e.getPointerCount(); k++) {

			MotionEvent.PointerProperties prop = new MotionEvent.PointerProperties();
			e.getPointerProperties(k, prop);
			if(k == pointerIndex) {
				boolean hasStylus = StylusTouchTracker.hasStylus();
				if (debugEnabled)
					Log.w(tag, "there is a stylus touch: " + hasStylus);

				TrackedTouch p;
				if (hasStylus) {
					if (debugEnabled)
						Log.i(tag, "down when stylus already exists");

					p = new TrackedTouch(e.getPointerId(k), e.getX(k), e.getY(k),
							prop.toolType, e.getEventTime(), e.getSize(k));
					// A down while a stylus exists is flagged as a finger tool, which costs 100
					// points in selectBestPointer.
					p.setFingerTool();
					if(debugEnabled)
						Log.i(tag, "-old algo would have rejected " + p.toString());
					if (debugEnabled) {
						String s = " case 1a - rejected pointer " + p.getId() + ", already is a stylus at id: " + StylusTouchTracker.getStylusId() + ", touches size: " + TrackedTouches.size();
						Log.w(tag, s);
					}
				} else {
					if (debugEnabled)
						Log.i(tag, "down when no stylus");

					p = new TrackedTouch(e.getPointerId(k), e.getX(k), e.getY(k),
							0, e.getEventTime(), e.getSize(k));
				}
				int action = e.getActionMasked();

				PointerTracker.addTouch(p, e.getPointerCount(), TrackedTouches, e);
			} else {
				TrackedTouch initialTouch = new TrackedTouch(e.getPointerId(k), e.getX(k), e.getY(k),
						-6702, e.getEventTime(), e.getSize(k));
				moveTrackedTouch(initialTouch, MotionEvent.ACTION_DOWN, TrackedTouches, e, sample);
			}
		}

		// Runs once all pointers in the event have been added or moved.
		processTouches(TrackedTouches, sample, MotionEvent.ACTION_DOWN, e, pointerId);
	}

	/**
	 * history moves can be from a variety of touches, so need to isolate their times
	 */
	private static void handleHistory(MotionEvent e, ArrayList<TrackedTouch> TrackedTouches, PressureSample sample) {


		long historyLength =e.getHistorySize();
		int pointerCount = e.getPointerCount();
		// Historical samples are applied oldest first, each with its own event time, for every
		// pointer.
		for (int i = 0; i < historyLength; i++) {
			for (int k = 0; k < pointerCount; k++) {
				float histX = e.getHistoricalX(k, i);
				float histY = e.getHistoricalY(k, i);

				TrackedTouch initialTouch = new TrackedTouch(e.getPointerId(k), histX,
						histY, -6702, e.getHistoricalEventTime(i), e.getHistoricalSize(k, i));
				moveTrackedTouch(initialTouch, MotionEvent.ACTION_MOVE, TrackedTouches, e, sample);
			}
		}
	}

	public static void handleMove(MotionEvent e, PressureSample sample, ArrayList<TrackedTouch> TrackedTouches) {
		if(debugEnabled) {
					int i = e.getActionIndex();
					int pId = e.getPointerId(i);
					String msg = "POINTER_MOVE idx" + i + " ID: " + pId + " pointer count: " + e.getPointerCount();

		}
		int pointerCount = e.getPointerCount();
		TrackedTouch initialTouch = null;
		// History goes in before the current coordinates, so each touch ends at its newest
		// position.
		handleHistory(e, TrackedTouches, sample);
		for (int k = 0; k < pointerCount; k++) {
			float currentx = e.getX(k);
			float currenty = e.getY(k);
			int id = e.getPointerId(k);
			int toolType = -6702;

			initialTouch = new TrackedTouch(id, currentx,
					currenty, toolType, e.getEventTime(), e.getSize(k));
			moveTrackedTouch(initialTouch, MotionEvent.ACTION_MOVE, TrackedTouches, e, sample);

		}
		if (debugEnabled && initialTouch == null) {

			Log.e(tag, "no pointers in this event!");
		}
		// update last one's pointer position
		processTouches(TrackedTouches, sample, MotionEvent.ACTION_MOVE, e, -1);
	}

	/**
	 * record each touch's current x position as its hand position
	 */
	private static void updatePreviousPositions(ArrayList<TrackedTouch> touches) {
		for (ListIterator iterator = touches.listIterator(); iterator.hasNext();) {
			TrackedTouch ep = (TrackedTouch) iterator.next();

			// This x value feeds the x-position score in selectBestPointer.
			ep.handPosition = ep.getX();
		}
	}

	/**
	 * make copies of touches into dup
	 */
	private static void collectPastPoints(ArrayList<TrackedTouch> touches, ArrayList<TrackedTouch> dup) {
		for (TrackedTouch a : touches) {
			dup.add(a.copy());
		}
	}

	private static void chooseStylus(ArrayList<TrackedTouch> tempRemovals, ArrayList<TrackedTouch> TrackedTouches, PressureSample sample, int action, MotionEvent e, int pId) {
		// Candidates are the surviving copies. TrackedTouches is passed in the tempRemovals slot.
		TrackedTouch bestStylusTouch = selectBestPointer(tempRemovals, TrackedTouches, sample);

		boolean zeroPressure = GeometryUtil.isNearZero(sample.getPressure());
		float pressureValue = zeroPressure ? 0 : sample.getPressureLifetime();
		// The stylus is chosen only with nonzero pressure, and only when the packet age is at
		// least 20 or the lifetime pressure exceeds 20. For example, age 5 with lifetime 30
		// selects; age 5 with lifetime 10 does not.
		boolean agedOrPressed = sample.getPacketAge() >= 20 || pressureValue > 20;

		if (!zeroPressure && agedOrPressed) {


			// This early return also skips the score reset below.
			if (RenreriaLibrary.duplicateTimestamp) {
				Log.e(tag, "not selecting stylus because of duplicate timetamp state");
				return;
			}
			if (bestStylusTouch != null) {
				TrackedTouch ownedTouch = GeometryUtil.findByIdentifier(TrackedTouches, bestStylusTouch.getId());
				// The chosen touch is marked for removal except when it is the very pointer going
				// down in this down event.
				if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP
						|| RenreriaLibrary.duplicateTimestamp
						|| (action == MotionEvent.ACTION_DOWN && bestStylusTouch.getId() != pId)) {

					ownedTouch.markForRemoval();
					RenreriaLibrary.sessionActive = true;
				}
				StylusTouchTracker.setStylus(ownedTouch);
				blendPredictedPoint(ownedTouch);
				GeometryUtil.logText("", "" + SystemClock.uptimeMillis());

			}
		}
		// Clears scores so totals from this pass do not carry into the next.
		for (TrackedTouch touch : TrackedTouches) {
			touch.scoreTotal = 0.0f;
		}
	}

	private static void computeMetrics(ArrayList<TrackedTouch> TrackedTouches, PressureSample sample) {


		// Metrics are written on the live touches before collectPastPoints runs, so the candidates
		// see this pass's values.
		updateElapsedTime(TrackedTouches, sample);
		updatePreviousPositions(TrackedTouches);
		updateCentroidDistances(TrackedTouches);
		updateSpeeds(TrackedTouches);
		updateDistances(TrackedTouches);

	}

	private static void processTouches(ArrayList<TrackedTouch> TrackedTouches, PressureSample sample, int action, MotionEvent e, int pId) {
		// Once a stylus is held, no further labeling runs.
		if(StylusTouchTracker.hasStylus()) {
			return;
		}

		ArrayList<TrackedTouch> tempRemovals = new ArrayList<TrackedTouch>();

		// Expiring first keeps stale past points out of the centroids and near-point checks.
		removeExpiredPoints();

		computeMetrics(TrackedTouches, sample);


		// Filtering and rejection below act on the collected list, not on TrackedTouches.
		collectPastPoints(TrackedTouches, tempRemovals);


		filterTouches(tempRemovals);


		// Rejected candidates move into pastPoints; the rest remain candidates.
		ArrayList<TrackedTouch> initialTouches = takeReleasedTouches(tempRemovals);

		chooseStylus(initialTouches, TrackedTouches, sample, action, e, pId);

	}



	/**
	 * just put it here for now, not needed yet
	 */

	private static void onTouchRemoved(TrackedTouch t) {


	}

	/**
	 * The lifting pointer is marked ready to remove, and then every pointer, including that one,
	 * gets a final move tagged ACTION_UP.
	 */
	public static void handleUp(MotionEvent e, int pointerIndex, int pointerId, PressureSample pressureSample, ArrayList<TrackedTouch> TrackedTouches) {

		TrackedTouch initialTouch;

		for (int k = 0; k < e.getPointerCount(); k++) {
			int idIndex = e.getPointerId(k);

			TrackedTouch endingTouch = GeometryUtil.findByIdentifier(TrackedTouches, idIndex);

			if(k == pointerIndex) {
				if(endingTouch != null) {


					if (debugEnabled)
						Log.i(tag, "wentUp size: " + e.getSize(k) + " tracked size " + endingTouch.getSize() + " " + endingTouch.describeToolType() + " age: " + endingTouch.getAge());


					if (debugEnabled) {
						String msg = "";
						msg += "setting pointer " + idIndex + " went up. Is stylus: " + endingTouch.isStylusTool();
					}


					endingTouch.markReadyToRemove();


					if (debugEnabled) {
						Log.i(tag, "touch.wentUp() " + endingTouch.toString() + " size: " + TrackedTouches.size());
					}

				} else {
					if(debugEnabled) {

						Log.e(tag, "!!!!!!!!!!!!!!!!!null pointer pointerIndex: " + k + ", pointerId: " + idIndex);

						GeometryUtil.logList(TrackedTouches);
					}
				}
				initialTouch = new TrackedTouch(idIndex, e.getX(k), e.getY(k),
						-6702, e.getEventTime(), e.getSize(k));
			} else {

				initialTouch = new TrackedTouch(e.getPointerId(k), e.getX(k), e.getY(k),
						-6702, e.getEventTime(), e.getSize(k));
			}
			moveTrackedTouch(initialTouch, MotionEvent.ACTION_UP, TrackedTouches, e, pressureSample);
		}

		processTouches(TrackedTouches, pressureSample, MotionEvent.ACTION_UP, e, pointerId);
	}

	/**
	 * Update distance from center of mass of touches
	 */
	private static void updateCentroidDistances(ArrayList<TrackedTouch> touches) {

		// With fewer than two points in total, distances keep their previous values.
		if (touches.size() + pastPoints.size() <= 1) {
			return;
		}

		float totalX = 0;
		float totalY = 0;
		// gather up total
		Iterator<TrackedTouch> iterator = touches.iterator();
		while(iterator.hasNext()){
			TrackedTouch p = iterator.next();

			totalX += p.getX();
			totalY += p.getY();
		}
		iterator = pastPoints.iterator();
		while(iterator.hasNext()){
			TrackedTouch p = iterator.next();


			totalX += p.getX();
			totalY += p.getY();
		}

		// update each point's comparison
		float avex = totalX / (float) (touches.size() + pastPoints.size());
		float avey = totalY / (float) (touches.size() + pastPoints.size());
		PointF centroid = new PointF(avex, avey);
		iterator = touches.iterator();
		while(iterator.hasNext()){
			TrackedTouch p = iterator.next();

			double separation = GeometryUtil.distance(p.getPoint(), centroid);
			p.distanceFromCenterOfMass = (float) separation;

		}
	}

	/**
	 * Update elapsed time that the touch has been alive
	 */
	private static void updateElapsedTime(ArrayList<TrackedTouch> touches, PressureSample sample) {
		// come up with pressure agee
		long referenceTime = sample.timestamp;

		// With zero pressure, the reference time is now rather than the sample timestamp.
		if(GeometryUtil.isNearZero(sample.getPressure())) {
			referenceTime = SystemClock.uptimeMillis();
		}
		Iterator<TrackedTouch> iterator = touches.iterator();
		while(iterator.hasNext()){
			TrackedTouch tp = iterator.next();

			tp.lastTime = referenceTime - tp.createdTime;
		}
	}

	/**
	 * enact predicted speed
	 */
	private static void updateSpeeds(ArrayList<TrackedTouch> touches) {
		PointF position = StylusTouchTracker.getStylusPoint();
		if(position.x < 0) { // no prediction yet, so have a default bonus
			for(TrackedTouch t: touches) {

				t.speedIfStylus = 800;
			}
			return;
		}
		for(TrackedTouch t: touches) {
			long age = t.getDurationNonZero();
			float speed = (float) GeometryUtil.distance(t.getPoint(), position);
			// For example, a touch 600 from the predicted point with a duration of 200 gets speed
			// 3.
			speed = speed / age;
			t.speedIfStylus = speed;


		}
	}

	/**
	 *  enact how far we are from stylus move
	 */
	private static void updateDistances(ArrayList<TrackedTouch> touches) {
		PointF position = StylusTouchTracker.getStylusPoint();
		// Falls back to the last stylus point. With neither available, 300 is used, which scores 0
		// in selectBestPointer.
		if(position.x < 0) { // no prediction yet, so have a default bonus
			position = StylusTouchTracker.getLastStylusPoint();
			if(position.x < 0) {
				for(TrackedTouch t: touches) {
					t.proximityToStylus = 300;
				}
				return;
			}
		}
		for(TrackedTouch t: touches) {
			double lastxPredictedDistance = GeometryUtil.distance(position, t.getPoint());
			t.proximityToStylus = (float) lastxPredictedDistance;

		}
	}

	/**
	 * remove anything that has track record that isn't good
	 */
	private static void filterTouches(ArrayList<TrackedTouch> touches) {
		// Each filter only flags touches, and every filter still sees all of them, so the order
		// here does not change which ones are flagged.
		removeStationary(touches);
		removeOutOfRange(touches);
		removeFastMovers(touches);
		removeBelowCentroid(touches);
		removeNearPastPoints(touches);

	}

	/**
	 * reject touches whose elapsed time has reached the limit
	 */
	private static void removeStationary(ArrayList<TrackedTouch> touches) {
		Iterator<TrackedTouch> iterator = touches.iterator();
		while(iterator.hasNext()){
			TrackedTouch tp = iterator.next();

			if (tp.lastTime / 1000.0 >= 0.15) {
				tp.setIosRejected();

			}
		}
	}

	/**
	 * remove things with a touch size outside the allowed range, these are almost certainly hands
	 */
	private static void removeOutOfRange(ArrayList<TrackedTouch> touches) {
		Iterator<TrackedTouch> iterator = touches.iterator();
		while(iterator.hasNext()){
			TrackedTouch tp = iterator.next();

			// The bounds are inclusive: sizes exactly at min or max pass.
			if (tp.getSize() < rangeLimits.min || tp.getSize() > rangeLimits.max) {

				tp.setIosRejected();
			}
		}
	}

	/**
	 * remove touches that moved too fast since last stylus point position
	 */
	private static void removeFastMovers(ArrayList<TrackedTouch> touches) {
		final PointF predicted = StylusTouchTracker.getLastStylusPoint();
		if(predicted.x < 0) { // never mind at the beginning
			return;
		}

		Iterator<TrackedTouch> iterator = touches.iterator();
		while(iterator.hasNext()) {
			TrackedTouch p = iterator.next();
			final long stamp = StylusTouchTracker.getLastStylusTime();
			// A zero stamp skips the check for every remaining touch.
			if(stamp==0) {
				return;
			}
			double actualDistance = GeometryUtil.distance(p.getPoint(), predicted);
			double actualTime = (p.getEventTime() - stamp) / 1000.0;
			actualTime = Math.max(.0001, actualTime); // bound to prevent infinity
			double articulatorMultiplier = 3500;
			// For example, 700 away after 0.2 s is exactly 3500 and passes, while after 0.1 s it
			// is 7000 and is rejected. Negative times clamp to 0.0001 s.
			if(actualDistance / actualTime > articulatorMultiplier) {
				p.setIosRejected();
			}
		}
	}

	/**
	 * remove points that are below centroid of all points current and recent stylus
	 */
	private static void removeBelowCentroid(ArrayList<TrackedTouch> touches) {
		if (touches.size() + pastPoints.size() <= 1) {
			return;
		}
		// first find center of cluster
		float totalX = 0;
		float totalY = 0;
		// gather up total
		Iterator<TrackedTouch> iterator = touches.iterator();
		while(iterator.hasNext()){
			TrackedTouch p = iterator.next();

			totalX += p.getX();
			totalY += p.getY();
		}
		iterator = pastPoints.iterator();
		while(iterator.hasNext()){
			TrackedTouch p = iterator.next();

			totalX += p.getX();
			totalY += p.getY();
		}
		float avex = totalX / (float) (touches.size() + pastPoints.size());
		float avey = totalY / (float) (touches.size() + pastPoints.size());
		PointF centroid = new PointF(avex, avey);
		// now remove any that far below centroid
		iterator = touches.iterator();
		while(iterator.hasNext()){
			TrackedTouch p = iterator.next();
			// Screen y grows downward. With a centroid y of 400, anything with y above 700 is
			// flagged.
			if(p.getY() > centroid.y +300) {
				p.setIosRejected();
			}
		}

	}

	/**
	 * remove touches that are too close by
	 */
	private static void removeNearPastPoints(ArrayList<TrackedTouch> touches) {

		Iterator<TrackedTouch> iterator;
		for(TrackedTouch touch: touches) {
			iterator = pastPoints.iterator();
			while(iterator.hasNext()){
				TrackedTouch p = iterator.next();

				// This is a box test, not a true distance. Offsets of 70 on both axes (diagonal ≈
				// 99) are still flagged.
				if (Math.abs(p.getX() - touch.getX()) < 75 && Math.abs(p.getY() - touch.getY()) < 75 ) {
					touch.setIosRejected();
				}
			}
		}



	}

	/**
	 * if touches are ios rejected, add them in removed list and save them
	 */
	private static ArrayList<TrackedTouch> takeReleasedTouches(ArrayList<TrackedTouch> input) {
		ArrayList<TrackedTouch> output = new ArrayList<TrackedTouch>();
		for(int k = 0; k < input.size(); k++) {
			TrackedTouch t = input.get(k);
			// A rejected touch gets a timeout based on its distance from the stylus point and a
			// fresh stored time, and it is kept in pastPoints.
			if (t.isIosRejected()) {

				double distance = GeometryUtil.distance(StylusTouchTracker.getStylusPoint(), t.getPoint());
				setTimeout(t, distance);
				t.pastPointTime = SystemClock.uptimeMillis(); // refresh it
				pastPoints.add(t.copy());
				onTouchRemoved(t);
				t.getAge();
			} else {
				output.add(t);
			}
		}
		return output;
	}


}
