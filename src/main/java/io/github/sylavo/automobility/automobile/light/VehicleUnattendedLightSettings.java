/*
 * A selected unattended light delay in seconds, where -1 means unlimited. sanitized replaces
 * out-of-range values with the 300-second default. restricted clamps to a policy ceiling, and
 * nextDelay steps through preset choices.
 */
package io.github.sylavo.automobility.automobile.light;

/** Unattended light delay in seconds. A value of -1 means no time limit. */
public record VehicleUnattendedLightSettings(int seconds) {
    public static final int DEFAULT_SECONDS = 300;
    public static final int MAX_SECONDS = 86_400;

    public static VehicleUnattendedLightSettings defaults() {
        return new VehicleUnattendedLightSettings(DEFAULT_SECONDS);
    }

    public static boolean valid(int seconds) {
        return seconds >= -1 && seconds <= MAX_SECONDS;
    }

    public VehicleUnattendedLightSettings sanitized() {
        return valid(seconds) ? this : defaults();
    }

    /** Clamps this setting to the given policy limits, yielding the delay actually used. */
    public VehicleUnattendedLightSettings restricted(int maximum, boolean allowUnlimited) {
        if (maximum < 0 || maximum > MAX_SECONDS) throw new IllegalArgumentException("Invalid unattended light policy limit");
        int delay = sanitized().seconds();
        // Unlimited with unlimited disallowed and maximum 120 becomes min(300, 120) = 120.
        if (delay < 0 && !allowUnlimited) delay = Math.min(DEFAULT_SECONDS, maximum);
        return new VehicleUnattendedLightSettings(delay >= 0 ? Math.min(delay, maximum) : -1);
    }

    public static int nextDelay(int selected, int maximum, boolean allowUnlimited) {
        for (int value : new int[] {0, 60, 300, 600, 1_800, 3_600, MAX_SECONDS}) {
            // Selected 300 with maximum 3,600 gives 600. Once selected reaches maximum, the loop
            // falls through to -1 or back to 0.
            if (value > selected && selected < maximum) return Math.min(value, maximum);
        }
        return allowUnlimited && selected != -1 ? -1 : 0;
    }
}
