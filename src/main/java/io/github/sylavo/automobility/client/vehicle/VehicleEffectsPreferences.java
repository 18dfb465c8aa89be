/*
 * Immutable: each with method builds a new record and runs it through sanitized. The results
 * always carry a quality, custom settings and a volume within 0..100. graphics() picks the
 * settings that apply.
 */
package io.github.sylavo.automobility.client.vehicle;

/**
 * Local effects choices: a quality preset, optional custom graphics replacing it, and the signal
 * volume. Choosing a preset turns custom off and restarts the custom draft from that preset.
 */
public record VehicleEffectsPreferences(VehicleLightQuality quality, boolean customEnabled,
        VehicleCustomGraphicsSettings custom, int signalVolumePercent) {
    public static VehicleEffectsPreferences defaults() {
        return new VehicleEffectsPreferences(VehicleLightQuality.BALANCED, false,
                VehicleCustomGraphicsSettings.forPreset(VehicleLightQuality.BALANCED), 40);
    }

    public VehicleEffectsPreferences sanitized() {
        VehicleLightQuality safe = quality == null ? VehicleLightQuality.BALANCED : quality;
        // Custom settings clamp themselves when built, so only a missing one needs replacing.
        VehicleCustomGraphicsSettings settings = custom == null ? VehicleCustomGraphicsSettings.forPreset(safe) : custom;
        // The volume is clamped here: 150 becomes 100 and -5 becomes 0.
        return new VehicleEffectsPreferences(safe, customEnabled, settings, Math.clamp(signalVolumePercent, 0, 100));
    }

    public VehicleEffectsPreferences withQuality(VehicleLightQuality value) {
        // A null preset becomes BALANCED both in forPreset and in sanitized.
        return new VehicleEffectsPreferences(value, false, VehicleCustomGraphicsSettings.forPreset(value),
                signalVolumePercent).sanitized();
    }

    public VehicleEffectsPreferences withCustom(VehicleCustomGraphicsSettings value) {
        // A null value is replaced by the current preset's settings, with custom still enabled.
        return new VehicleEffectsPreferences(quality, true, value, signalVolumePercent).sanitized();
    }

    public VehicleEffectsPreferences withSignalVolumePercent(int value) {
        return new VehicleEffectsPreferences(quality, customEnabled, custom, value).sanitized();
    }

    /** The settings in force: the custom ones when enabled, otherwise the preset's. */
    public VehicleCustomGraphicsSettings graphics() {
        // The null check covers records built without sanitized; forPreset treats a null quality
        // as BALANCED.
        return customEnabled && custom != null ? custom : VehicleCustomGraphicsSettings.forPreset(quality);
    }
}
