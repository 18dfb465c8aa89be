/*
 * Holds custom graphics choices and maps each quality preset onto them. forPreset takes the car
 * counts from VehicleProjectionPolicy's profile for the preset and adds the preset's spill, drift
 * particle percent and smoke flag. profile() turns the counts back into a projection profile.
 * forPreset also goes through the clamping constructor, so its counts are clamped like any others.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.client.lighting.VehicleProjectionPolicy;

/**
 * Custom graphics budgets. The canonical constructor clamps every value, so the projection
 * profile built from it is always valid: priority 1..7, visible up to 7 - priority, cones 0..7.
 */
public record VehicleCustomGraphicsSettings(int priorityFullCars, int visibleFullCars, int coneCars, Spill spill,
        int driftParticlesPercent, boolean exhaustSmoke) {
    /** Small-lamp spill levels, each borrowing the lamp budget of one quality preset. */
    public enum Spill {
        OFF(VehicleLightQuality.POTATO),
        LIMITED(VehicleLightQuality.ECONOMY),
        BALANCED(VehicleLightQuality.BALANCED),
        HIGH(VehicleLightQuality.HIGH);

        private final VehicleLightQuality quality;

        Spill(VehicleLightQuality quality) { this.quality = quality; }

        public VehicleLightQuality quality() { return quality; }
    }

    public VehicleCustomGraphicsSettings {
        priorityFullCars = Math.clamp(priorityFullCars, 1, 7);
        // The bound uses the already clamped priority, so the order of these lines matters:
        // priority 5 allows 0..2, and priority 1 allows up to 6.
        visibleFullCars = Math.clamp(visibleFullCars, 0, Math.min(6, 7 - priorityFullCars));
        coneCars = Math.clamp(coneCars, 0, 7);
        if (spill == null) spill = Spill.BALANCED;
        // Only the steps the editor offers are kept; anything else turns the particles off.
        if (driftParticlesPercent != 25 && driftParticlesPercent != 50 && driftParticlesPercent != 100)
            driftParticlesPercent = 0;
    }

    /** The settings a preset stands for: its projection profile, its spill and its particles. */
    public static VehicleCustomGraphicsSettings forPreset(VehicleLightQuality quality) {
        VehicleLightQuality safe = quality == null ? VehicleLightQuality.BALANCED : quality;
        VehicleProjectionPolicy.Profile profile = VehicleProjectionPolicy.profile(safe);
        // The switch has no default, so each preset needs its own case here.
        return switch (safe) {
            case POTATO -> new VehicleCustomGraphicsSettings(profile.priorityFull(), profile.viewFull(), profile.cones(), Spill.OFF, 0, false);
            case ECONOMY -> new VehicleCustomGraphicsSettings(profile.priorityFull(), profile.viewFull(), profile.cones(), Spill.LIMITED, 25, true);
            case BALANCED -> new VehicleCustomGraphicsSettings(profile.priorityFull(), profile.viewFull(), profile.cones(), Spill.BALANCED, 50, true);
            case HIGH -> new VehicleCustomGraphicsSettings(profile.priorityFull(), profile.viewFull(), profile.cones(), Spill.HIGH, 100, true);
        };
    }

    public VehicleProjectionPolicy.Profile profile() {
        // The profile is built from clamped fields, so it stays within the ranges given above.
        return new VehicleProjectionPolicy.Profile(priorityFullCars, visibleFullCars, coneCars);
    }
}
