package unnamed;

/**
 * How StylusTouchTracker.evaluatePacket judges the stylus touch for a pressure sample; every
 * value but EVENT_NOT_BAD makes the event maker relabel the stylus.
 */
public enum EventStatus {
	EVENT_NOT_BAD,
	BEGIN_HOVER_EVENT,
	JUMP_EVENT,
	ANDROID_SIZE_ZERO_EVENT,
	LAG_THRESHOLD_REACHED_EVENT
}
