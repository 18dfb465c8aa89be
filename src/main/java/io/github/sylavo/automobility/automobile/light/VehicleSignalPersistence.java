package io.github.sylavo.automobility.automobile.light;

/**
 * Signal persistence. Only the hazard mode is saved; every other mode is stored and restored as OFF.
 */
public final class VehicleSignalPersistence {
    public static final int SCHEMA_VERSION = 1;
    public static final String VERSION_KEY = "vehicleSignalSettingsVersion";
    public static final String MODE_KEY = "vehicleSignalMode";

    private VehicleSignalPersistence() {
    }

    public static int savedMode(VehicleSignalMode selected) {
        return selected == VehicleSignalMode.HAZARD ? VehicleSignalMode.HAZARD.id() : VehicleSignalMode.OFF.id();
    }

    /** Unknown versions and modes other than hazard restore as OFF. */
    public static VehicleSignalMode restore(int version, int savedMode) {
        // A version mismatch discards even a saved hazard, so changing SCHEMA_VERSION turns every
        // stored signal off on load.
        return version == SCHEMA_VERSION && savedMode == VehicleSignalMode.HAZARD.id()
                ? VehicleSignalMode.HAZARD : VehicleSignalMode.OFF;
    }
}
