/*
 * Builds the garage statistics snapshot shown for a car. Top speed becomes the comfort threshold
 * scaled by the resolved preset, converted per second. Braking is recomputed from pedal decay when
 * movement tuning is on, and the other values pass through from the original snapshot.
 */
package io.github.obredor.momentum;

import io.github.sylavo.automobility.automobile.driving.GarageDrivingStats;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingMode;
import io.github.obredor.momentum.config.MomentumConfig;

import net.minecraft.resources.Identifier;

/** Converts the known steady-speed comfort ceiling into a total-car statistic. */
public final class MomentumGarageStats {
	private MomentumGarageStats() {}

	public static GarageDrivingStats.Snapshot snapshot(GarageDrivingStats.Snapshot original, float rawThreshold,
			Identifier frameId, VehicleDrivingMode mode, MomentumConfig config) {
		// Named presets apply only when the config is enabled and allows vehicle presets;
		// otherwise the config's own values are used.
		var tune = MomentumVehicleDrivingModes.resolve(config, mode, config.enabled && config.allowVehiclePresets);
		// Per-tick threshold to per-second speed.
		float speed = MomentumVehicleDrivingModes.scaleComfortableSpeed(rawThreshold, config, tune) * 20F;
		// With Momentum disabled, braking reports the fixed 0.03 ordinary decay.
		float brake = config.enabled ? original.braking() : 0.03F;
		if (config.enabled && config.movement.enabled) {
			// Engine speed 1 selects the forward branch, so forwardPedalScale and, with balance
			// on, the frame multiplier apply. A null frame id gives empty names, which get
			// multiplier 1.
			brake = PedalBrakePolicy.decay(1F, tune.brakeDecay(), config.movement.forwardPedalScale,
				config.movement.vehiclePedalBalance, frameId == null ? "" : frameId.getNamespace(),
				frameId == null ? "" : frameId.getPath());
		}
		return new GarageDrivingStats.Snapshot(original.acceleration(), speed, original.handling(),
			original.grip(), brake, config.enabled);
	}
}
