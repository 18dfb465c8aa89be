/*
 * Checks three encoded position deltas and reports whether any falls outside the signed 16-bit
 * range, in which case a full position has to be sent instead of a relative move.
 */
package io.github.sylavo.automobility.entity;

/** Decides when a car's position update cannot be sent as a relative move. */
public final class AutomobilePositionUpdatePolicy {
	private AutomobilePositionUpdatePolicy() {}

	/** Relative moves carry each encoded delta in a short; anything wider needs a full position. */
	public static boolean exceedsRelativeEncoding(long dx, long dy, long dz) {
		return outside(dx) || outside(dy) || outside(dz);
	}

	private static boolean outside(long delta) {
		// The bounds are inclusive, so a delta of 32767 or -32768 still fits in a relative move
		// but 32768 does not.
		return delta < Short.MIN_VALUE || delta > Short.MAX_VALUE;
	}
}
