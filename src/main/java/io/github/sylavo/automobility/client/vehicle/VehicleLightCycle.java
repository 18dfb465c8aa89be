/*
 * Turns light-key presses into a requested light mode through a VehicleHighBeamReturn, which
 * observe keeps up to date and reset clears. nextMode is a separate static step through a fixed
 * order.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.automobile.light.VehicleLightMode;

/**
 * The light-cycle key: each click toggles high beam, and turning high off returns to the AUTO or
 * POSITION mode used before it (see VehicleHighBeamReturn).
 */
public final class VehicleLightCycle {
    /**
     * Used only by nextMode.
     */
    private static final VehicleLightMode[] ORDER = {VehicleLightMode.OFF, VehicleLightMode.POSITION,
            VehicleLightMode.LOW, VehicleLightMode.HIGH, VehicleLightMode.AUTO};
    private final VehicleHighBeamReturn highBeam = new VehicleHighBeamReturn();

    public void reset() { highBeam.reset(); }

    public void observe(Object level, Object vehicle, Object driver, VehicleLightMode mode, long tick) {
        highBeam.observe(level, vehicle, driver, mode, tick);
    }

    /**
     * Every click is applied in order, each toggling from what the one before requested. Returns
     * the mode to send, or null without clicks.
     */
    public VehicleLightMode cycle(Object level, Object vehicle, Object driver, VehicleLightMode mode, long tick, int clicks) {
        VehicleLightMode requested = null;
        // Every click receives the same mode and tick; zero or negative clicks skip the loop and
        // give null.
        for (int click = 0; click < clicks; click++)
            requested = highBeam.toggleHigh(level, vehicle, driver, mode, tick);
        return requested;
    }

    /** The mode after this one in the settings screen's order, wrapping from AUTO to OFF. */
    public static VehicleLightMode nextMode(VehicleLightMode mode) {
        for (int i = 0; i < ORDER.length; i++) if (ORDER[i] == mode) return ORDER[(i + 1) % ORDER.length];
        // A mode missing from ORDER, such as null, yields LOW.
        return VehicleLightMode.LOW;
    }
}
