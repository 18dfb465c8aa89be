/*
 * When a running car holds both brake signals without accelerating, burning out or drifting
 * unsafely, its speed drops by the fixed ordinary decay but not below the floor. Every other case
 * keeps the original result.
 */
package io.github.obredor.momentum;

/** Preserves the original model's running/braking disjunction. */
public final class OriginalBrakePolicy {
	public static final float ORDINARY_DECAY = 0.03F;

	private OriginalBrakePolicy() {}

	public static float runningResult(float originalResult, float engineSpeed, float floor,
			boolean alreadyBurning, boolean accelerating, boolean baseBrake, boolean rawBrake,
			boolean unsafeDrift) {
		// Non-finite or non-positive engine speed keeps the original result. Example: speed 0.2
		// and floor 0.18 give max(0.17, 0.18) = 0.18.
		if (alreadyBurning || accelerating || !baseBrake || !rawBrake || unsafeDrift
				|| !Float.isFinite(engineSpeed) || engineSpeed <= 0F)
			return originalResult;
		return Math.max(engineSpeed - ORDINARY_DECAY, floor);
	}
}
