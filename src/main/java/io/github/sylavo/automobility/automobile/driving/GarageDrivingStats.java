package io.github.sylavo.automobility.automobile.driving;

import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileStats;
import io.github.sylavo.automobility.automobile.AutomobileWheel;
import io.github.sylavo.automobility.entity.GarageService;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Converts garage components into a driving-stats snapshot through an installable provider. */
public final class GarageDrivingStats {
	/** Driving values derived from a frame, wheel and engine combination. */
	public record Snapshot(float acceleration, float speedBlocksPerSecond, float handling, float grip, float braking, boolean extended) {}
	@FunctionalInterface
	public interface Provider {
		/** @param rawThreshold unscaled speed in blocks/tick, not km/h or blocks/sec */
		Snapshot resolve(Snapshot original, float rawThreshold, Identifier frame, VehicleDrivingMode currentMode);
	}
	/**
	 * Until a provider is installed, snapshots pass through unchanged.
	 */
	private static volatile Provider provider = (original, rawThreshold, frame, mode) -> original;
	private GarageDrivingStats() {}
	/** Replaces the provider used to adjust computed snapshots. */
	public static void install(Provider implementation) { provider = Objects.requireNonNull(implementation); }
	public static Snapshot snapshot(GarageService.Components parts, VehicleDrivingMode mode) {
		// Callers get null, not a partial snapshot, whenever a component is missing or empty.
		if (parts == null || parts.frame() == null || parts.wheel() == null || parts.engine() == null) return null;
		AutomobileFrame frame = parts.frame().value();
		AutomobileWheel wheel = parts.wheel().value();
		AutomobileEngine engine = parts.engine().value();
		if (frame.isEmpty() || wheel.isEmpty() || engine.isEmpty()) return null;
		AutomobileStats stats = new AutomobileStats();
		stats.from(frame, wheel, engine);
		// Keep the measurement boundary unambiguous: Automobility's private equation is blocks/tick.
		// Display speed is that same calibrated quantity multiplied by 20 ticks/s; it is not SI km/h.
		Snapshot original = new Snapshot(stats.getAcceleration(), stats.getBaseComfortableSpeed() * 20f,
			stats.getHandling(), stats.getGrip(), 0.15f, false);
		// A frame holder without a registry key yields a null id, so providers must accept a null
		// frame.
		Identifier frameId = parts.frame().unwrapKey().map(key -> key.identifier()).orElse(null);
		// The threshold passed on is unscaled blocks/tick, e.g. 0.5, while the snapshot carries
		// 0.5 × 20 = 10 blocks/s. A null mode reaches the provider as INHERIT.
		return provider.resolve(original, stats.getBaseComfortableSpeed(), frameId, mode == null ? VehicleDrivingMode.INHERIT : mode);
	}
}
