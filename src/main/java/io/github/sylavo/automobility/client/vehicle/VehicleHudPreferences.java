/*
 * Immutable HUD settings whose with and next methods all end in sanitized, so stepped values stay
 * in range. Scale cycles through SCALES, position through the enum order, and camera distance in
 * VehicleCameraDistance steps.
 */
package io.github.sylavo.automobility.client.vehicle;

/** The basic HUD choices: shown or not, scale, legacy position and camera distance. */
public record VehicleHudPreferences(boolean enabled, int scalePercent, Position position, int cameraDistanceBlocks) {
    /** The scale steps the buttons cycle through. */
    private static final int[] SCALES = {75, 100, 125, 150};

    public enum Position { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT }

    public static VehicleHudPreferences defaults() {
        return new VehicleHudPreferences(true, 100, Position.TOP_LEFT, VehicleCameraDistance.DEFAULT_BLOCKS);
    }

    /** Scale is kept within 50..200, a null position becomes TOP_LEFT and the distance is sanitized. */
    public VehicleHudPreferences sanitized() {
        return new VehicleHudPreferences(enabled, Math.clamp(scalePercent, 50, 200),
                position == null ? Position.TOP_LEFT : position, VehicleCameraDistance.sanitize(cameraDistanceBlocks));
    }

    public VehicleHudPreferences withEnabled(boolean value) {
        return new VehicleHudPreferences(value, scalePercent, position, cameraDistanceBlocks).sanitized();
    }

    public VehicleHudPreferences withCameraDistance(int blocks) {
        return new VehicleHudPreferences(enabled, scalePercent, position, blocks).sanitized();
    }

    /** The next larger step, wrapping from 150 (or anything above) back to 75. */
    public VehicleHudPreferences nextScale() {
        int next = SCALES[0];
        // Takes the first step strictly above the current scale: 110 goes to 125 and 60 goes to
        // 75, while 150 finds none and keeps 75.
        for (int step : SCALES) if (step > scalePercent) { next = step; break; }
        return new VehicleHudPreferences(enabled, next, position, cameraDistanceBlocks).sanitized();
    }

    public VehicleHudPreferences nextPosition() {
        Position[] values = Position.values();
        // The position is sanitized first, so a null position counts as TOP_LEFT and moves to
        // TOP_RIGHT; BOTTOM_LEFT wraps to TOP_LEFT.
        Position current = sanitized().position();
        return new VehicleHudPreferences(enabled, scalePercent, values[(current.ordinal() + 1) % values.length],
                cameraDistanceBlocks).sanitized();
    }

    /** Steps 4, 6 ... 16 and wraps back to the default 4. */
    public VehicleHudPreferences nextCameraDistance() {
        // The stored distance is sanitized before stepping, and a result past MAX_BLOCKS wraps to
        // the default instead of being clamped.
        int next = VehicleCameraDistance.sanitize(cameraDistanceBlocks) + VehicleCameraDistance.STEP_BLOCKS;
        return withCameraDistance(next > VehicleCameraDistance.MAX_BLOCKS ? VehicleCameraDistance.DEFAULT_BLOCKS : next);
    }
}
