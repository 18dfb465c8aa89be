package io.github.sylavo.automobility.client.vehicle;

/** Merges one options page's draft into the saved effects preferences, leaving the other pages' values. */
public final class VehicleSettingsDrafts {
    private VehicleSettingsDrafts() {}

    /** Only the signal volume comes from the draft. */
    public static VehicleEffectsPreferences sound(VehicleEffectsPreferences current, VehicleEffectsPreferences draft) {
        return current.withSignalVolumePercent(draft.signalVolumePercent());
    }

    /** Quality and custom graphics come from the draft; the volume stays as saved. */
    public static VehicleEffectsPreferences graphics(VehicleEffectsPreferences current, VehicleEffectsPreferences draft) {
        return new VehicleEffectsPreferences(draft.quality(), draft.customEnabled(), draft.custom(),
                current.signalVolumePercent()).sanitized();
    }
}
