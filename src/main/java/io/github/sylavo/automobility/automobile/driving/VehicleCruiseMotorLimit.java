package io.github.sylavo.automobility.automobile.driving;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.Objects;
import java.util.function.ToDoubleFunction;

/** Limits speed increases to the target reported by the installed policy. */
public final class VehicleCruiseMotorLimit {
	/**
	 * A NaN target makes reduce return the proposal unchanged, so nothing is capped until a policy
	 * is installed.
	 */
	private static ToDoubleFunction<AutomobileEntity> approvedTarget = car -> Double.NaN;

	private VehicleCruiseMotorLimit() {}

	public static void install(ToDoubleFunction<AutomobileEntity> policy) {
		approvedTarget = Objects.requireNonNull(policy);
	}

	/** Caps an increase from {@code before} to {@code proposed} at the car's approved target. */
	public static float constrain(AutomobileEntity car, float before, float proposed) {
		return reduce(before, proposed, approvedTarget.applyAsDouble(car));
	}

	/** Returns an invalid request unchanged. Valid reductions never cross the approved target. */
	public static float reduce(float before, float proposed, double limitBlocksPerTick) {
		// Decreases and invalid inputs pass through untouched; only increases are limited.
		if (!Float.isFinite(before) || !Float.isFinite(proposed) || !Double.isFinite(limitBlocksPerTick)
			|| before < 0f || limitBlocksPerTick < 0d || proposed <= before) return proposed;
		// The result never drops below before. With before 0.3 and proposed 0.5, a limit of 0.4
		// gives 0.4, and a limit of 0.2 holds 0.3.
		return (float) Math.max(before, Math.min(proposed, limitBlocksPerTick));
	}
}
