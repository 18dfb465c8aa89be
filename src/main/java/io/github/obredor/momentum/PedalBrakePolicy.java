/*
 * Computes the pedal brake decay. While moving forward, the resolved decay is scaled by the
 * clamped forward pedal scale and, when vehicle balance is on, by a per-frame multiplier.
 */
package io.github.obredor.momentum;

/** Resolves only the steady-state brake decay selected by Momentum pedals. */
public final class PedalBrakePolicy {
	private PedalBrakePolicy() {}

	public static float frameMultiplier(String namespace, String framePath) {
		// Only the lorry frame in that namespace gets half the decay; every other frame keeps 1.
		return "riautomobility".equals(namespace) && "lorry".equals(framePath) ? 0.5F : 1F;
	}

	public static float decay(float engineSpeed, float resolvedDecay, float forwardScale,
			boolean vehicleBalance, String namespace, String framePath) {
		float base = decay(engineSpeed, resolvedDecay, forwardScale);
		return engineSpeed > 0F && vehicleBalance ? base * frameMultiplier(namespace, framePath) : base;
	}

	public static float decay(float engineSpeed, float resolvedDecay, float forwardScale) {
		// Written as a negated comparison so NaN takes this branch too, along with zero and
		// reverse speeds.
		if (!(engineSpeed > 0F)) return resolvedDecay;
		// Example: a scale of 0.1 clamps to 0.25, so decay 0.04 becomes 0.01; an infinite or NaN
		// scale counts as 1.
		float scale = Float.isFinite(forwardScale) ? Math.clamp(forwardScale, 0.25F, 1F) : 1F;
		return resolvedDecay * scale;
	}
}
