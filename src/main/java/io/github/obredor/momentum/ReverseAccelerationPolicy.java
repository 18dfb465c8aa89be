/*
 * Limits how much reverse speed one step can add, when the peer supports it and the step is
 * ordinary.
 */
package io.github.obredor.momentum;

/**
 * Bounds Momentum's throttle-controlled reverse acceleration.
 */
public final class ReverseAccelerationPolicy {
	/** Largest reverse speed one step may add. */
	public static final float MAX_REVERSE_INCREMENT = 0.008F;

	private ReverseAccelerationPolicy() {}

	public static float constrain(float before, float proposed, float floor, boolean peerSupports, boolean ordinary) {
		// The proposal is limited only when all values are finite, speed is at or below zero, the
		// floor is negative and the proposal moves further backward.
		if (!peerSupports || !ordinary || !Float.isFinite(before) || !Float.isFinite(proposed)
				|| !Float.isFinite(floor) || before > 0F || floor >= 0F || proposed >= before)
			return proposed;
		// Example: before -0.1 and proposed -0.12 give max(-0.12, -0.108) = -0.108.
		return Math.max(proposed, before - MAX_REVERSE_INCREMENT);
	}
}
