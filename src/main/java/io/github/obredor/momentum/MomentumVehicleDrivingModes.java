/*
 * Turns a car's driving-mode selection into a Settings tuple of movement and steering values. The
 * three named presets are built in advance from fresh configs. A selection that is not allowed or
 * not named falls back to the current config's own values, cached per thread. On the server,
 * permission comes from config flags and the local config is read; on the client it comes from
 * capability bits and the synced gameplay config is read.
 */
package io.github.obredor.momentum;

import io.github.sylavo.automobility.automobile.driving.VehicleDrivingMode;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.config.MomentumConfig;

import java.util.Locale;
import java.util.Objects;

/**
 * Resolves server-selected vehicle preferences against Momentum's baseline.
 */
public final class MomentumVehicleDrivingModes {
	/**
	 * Built once at class load by applying each preset to a new config, so later edits to the live
	 * config never change them.
	 */
	private static final Settings TOURING = named(MomentumConfig.DrivingPreset.TOURING);
	private static final Settings BALANCED = named(MomentumConfig.DrivingPreset.BALANCED);
	private static final Settings SPORT = named(MomentumConfig.DrivingPreset.SPORT);

	/**
	 * Each thread keeps its own Baseline, so server and client threads never share the cache.
	 */
	private static final ThreadLocal<Baseline> INHERITED = ThreadLocal.withInitial(Baseline::new);

	private MomentumVehicleDrivingModes() {}

	public record Settings(float coastDecay, float accelerationScale, float brakeDecay,
			float comfortableSpeedMultiplier, float rampRate, float centerRate, float understeer,
			float understeerCurve) {
		private static Settings capture(MomentumConfig config) {
			return new Settings(config.movement.coastDecay, config.movement.accelerationScale,
				config.movement.brakeDecay, config.movement.comfortableSpeedMultiplier,
				config.steering.rampRate, config.steering.centerRate, config.steering.understeer,
				config.steering.understeerCurve);
		}

		/**
		 * Compares against the live fields, so an in-place edit of the same config object still
		 * invalidates the cache.
		 */
		private boolean matches(MomentumConfig config) {
			return same(coastDecay, config.movement.coastDecay)
				&& same(accelerationScale, config.movement.accelerationScale)
				&& same(brakeDecay, config.movement.brakeDecay)
				&& same(comfortableSpeedMultiplier, config.movement.comfortableSpeedMultiplier)
				&& same(rampRate, config.steering.rampRate)
				&& same(centerRate, config.steering.centerRate)
				&& same(understeer, config.steering.understeer)
				&& same(understeerCurve, config.steering.understeerCurve);
		}

		private static boolean same(float first, float second) {
			// Bitwise comparison treats NaN as equal to itself and 0.0 as different from -0.0,
			// unlike ==.
			return Float.floatToIntBits(first) == Float.floatToIntBits(second);
		}
	}

	public static MomentumConfig baselineFor(AutomobileEntity automobile) {
		// Client-side cars use the synced gameplay config; server-side cars use the local config.
		return automobile.level().isClientSide()
			? MomentumConfig.gameplay()
			: MomentumConfig.get();
	}

	public static Settings settingsFor(AutomobileEntity automobile) {
		var config = baselineFor(automobile);
		return resolve(config, automobile.getVehicleDrivingMode(),
			policyAllows(config, automobile.level().isClientSide(), automobile.getVehicleDrivingModeCapabilities()));
	}

	public static boolean supportsVehiclePresets() { return MomentumConfig.gameplay().enabled; }

	/** Lower-case name of the preset in effect for the automobile. */
	public static String effectivePreset(AutomobileEntity automobile) {
		var config = baselineFor(automobile);
		return effectivePreset(config, automobile.getVehicleDrivingMode(),
			policyAllows(config, automobile.level().isClientSide(), automobile.getVehicleDrivingModeCapabilities()));
	}

	/**
	 * Example: on the client, capabilities 1 or 2 fail while 3 or 7 pass; on the server,
	 * capabilities are ignored.
	 */
	static boolean policyAllows(MomentumConfig config, boolean clientSide, int capabilities) {
		// On the client both capability bits must be set.
		return clientSide
			? (capabilities & 3) == 3
			: config.enabled && config.allowVehiclePresets;
	}

	static Settings resolve(MomentumConfig config, VehicleDrivingMode selected, boolean serverAllows) {
		Objects.requireNonNull(config);
		// Named modes apply only when allowed and enabled; INHERIT, null or any other mode gets
		// the config's own values.
		if (serverAllows && config.enabled && selected == VehicleDrivingMode.TOURING) return TOURING;
		if (serverAllows && config.enabled && selected == VehicleDrivingMode.BALANCED) return BALANCED;
		if (serverAllows && config.enabled && selected == VehicleDrivingMode.SPORT) return SPORT;
		return inherited(config);
	}

	/** Falls back to the configured preset when the vehicle's selection is not in effect. */
	static String effectivePreset(MomentumConfig config, VehicleDrivingMode selected, boolean serverAllows) {
		// When the selection is not in effect, the name comes from the config's drivingPreset, or
		// "unknown" if that is null.
		if (!serverAllows || !config.enabled || selected == null || selected == VehicleDrivingMode.INHERIT)
			return config.drivingPreset == null ? "unknown" : config.drivingPreset.name().toLowerCase(Locale.ROOT);
		return selected.name().toLowerCase(Locale.ROOT);
	}

	/** Scales the comfortable speed when Momentum movement is enabled. */
	public static float scaleComfortableSpeed(float original, MomentumConfig config, Settings settings) {
		// Example: a raw threshold of 0.5 with multiplier 1.2 gives 0.6; with movement disabled it
		// stays 0.5.
		return config.enabled && config.movement.enabled
			? original * settings.comfortableSpeedMultiplier()
			: original;
	}

	public static Settings inherited(MomentumConfig config) {
		return INHERITED.get().snapshot(Objects.requireNonNull(config));
	}

	private static Settings named(MomentumConfig.DrivingPreset preset) {
		// The preset is applied to a separate config, so the live config is never touched.
		var isolated = new MomentumConfig();
		isolated.applyDrivingPreset(preset);
		return Settings.capture(isolated);
	}

	private static final class Baseline {
		private MomentumConfig config;
		private Settings settings;

		private Settings snapshot(MomentumConfig current) {
			// Recaptures on first use, for a different config object, or when any tracked field
			// has changed; otherwise the same Settings instance is reused.
			if (config != current || settings == null || !settings.matches(current)) {
				settings = Settings.capture(current);
				config = current;
			}
			return settings;
		}
	}
}
