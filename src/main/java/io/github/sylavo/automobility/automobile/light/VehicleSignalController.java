/*
 * A turn-signal state machine that tracks mode, whether the lamp is lit, a blink phase counter and
 * a countdown of lit phases for the three-flash comfort signal. request turns integer codes into
 * setMode or restore calls: mode ids 0-3, toggles 5-7 and three-flash 8-9. One tick overload is
 * meant to run each game tick to advance blinking. The five-argument overload also consults the
 * owned VehicleSignalAutoCancel. packed folds mode id and lit bit into 0-7, and the static helpers
 * decode it.
 */
package io.github.sylavo.automobility.automobile.light;

import java.util.Objects;

public final class VehicleSignalController {
    /**
     * A full on/off blink cycle is 20 ticks.
     */
    public static final int HALF_PERIOD_TICKS = 10;
    /**
     * Bit 2, above the two bits holding mode ids, so each toggle code equals its mode id plus this
     * flag.
     */
    public static final int LIT_FLAG = 4;
    public static final int TOGGLE_LEFT = 5;
    public static final int TOGGLE_RIGHT = 6;
    public static final int TOGGLE_HAZARD = 7;
    public static final int THREE_LEFT = 8;
    public static final int THREE_RIGHT = 9;
    public static final int COMFORT_ON_PHASES = 3;

    private VehicleSignalMode mode = VehicleSignalMode.OFF;
    private int phaseTicks;
    private boolean lit;
    private int comfortOnPhases;
    private final VehicleSignalAutoCancel automaticCancellation = new VehicleSignalAutoCancel();

    public VehicleSignalMode mode() {
        return mode;
    }

    public boolean lit() {
        return lit;
    }

    /**
     * RIGHT while lit packs as 2 | 4 = 6, LEFT while dark as 1.
     */
    public int packed() {
        return mode.id() | (lit ? LIT_FLAG : 0);
    }

    public boolean comfortActive() {
        return comfortOnPhases > 0;
    }

    /**
     * Returns whether anything changed. Reselecting the current mode during a comfort flash turns
     * it into a continuous signal without restarting the blink phase.
     */
    public boolean setMode(VehicleSignalMode next) {
        Objects.requireNonNull(next, "mode");
        if (mode == next) {
            if (!comfortActive()) {
                return false;
            }
            comfortOnPhases = 0;
            resetAutomaticCancellation();
            return true;
        }
        restore(next);
        return true;
    }

    /**
     * Sets the mode and restarts the blink phase; any mode other than OFF starts lit.
     */
    public void restore(VehicleSignalMode restored) {
        mode = Objects.requireNonNull(restored, "mode");
        resetAutomaticCancellation();
        comfortOnPhases = 0;
        phaseTicks = 0;
        lit = mode != VehicleSignalMode.OFF;
    }

    public boolean request(int request) {
        return request(request, true);
    }

    public boolean request(int request, boolean comfortEnabled) {
        if (!isValidRequest(request)) {
            return false;
        }
        // A three-flash request only starts from OFF with no flash running; otherwise it is
        // ignored and returns false.
        if (isComfortRequest(request)) {
            if (comfortEnabled && mode == VehicleSignalMode.OFF && !comfortActive()) {
                restore(request == THREE_LEFT ? VehicleSignalMode.LEFT : VehicleSignalMode.RIGHT);
                comfortOnPhases = COMFORT_ON_PHASES;
                return true;
            }
            return false;
        }
        if (VehicleSignalMode.isValidId(request)) {
            return setMode(VehicleSignalMode.fromId(request));
        }
        // Toggle 6 selects RIGHT, or switches OFF if RIGHT is already on, including a RIGHT
        // comfort flash.
        VehicleSignalMode target = VehicleSignalMode.fromId(request - LIT_FLAG);
        return setMode(mode == target ? VehicleSignalMode.OFF : target);
    }

    /**
     * Advances one game tick without automatic cancellation.
     */
    public boolean tick(boolean actualDriver) {
        // Clearing auto-cancel progress here means switching to the other overload later starts
        // tracking fresh.
        resetAutomaticCancellation();
        // Only LEFT and RIGHT drop when nobody is driving; HAZARD keeps blinking.
        if (mode.directional() && !actualDriver) {
            return setMode(VehicleSignalMode.OFF);
        }
        return advancePhase();
    }

    /** Tick variant that also applies automatic cancellation from the given drive inputs. */
    public boolean tick(boolean actualDriver, boolean automaticCancel, float steering,
                        float signedForwardSpeed, float yaw) {
        if (mode.directional() && !actualDriver) {
            return setMode(VehicleSignalMode.OFF);
        }
        // During a comfort flash, auto-cancel is bypassed and its state cleared. Non-finite inputs
        // abort the flash instead.
        if (comfortActive()) {
            resetAutomaticCancellation();
            if (!Float.isFinite(steering) || !Float.isFinite(signedForwardSpeed)
                    || !Float.isFinite(yaw)) {
                return cancelComfort();
            }
            return advancePhase();
        }
        if (automaticCancellation.tick(mode, actualDriver, automaticCancel,
                steering, signedForwardSpeed, yaw)) {
            return setMode(VehicleSignalMode.OFF);
        }
        return advancePhase();
    }

    public void resetAutomaticCancellation() {
        automaticCancellation.reset();
    }

    public boolean cancelComfort() {
        // Short-circuits to false with no change when no comfort flash runs.
        return comfortActive() && setMode(VehicleSignalMode.OFF);
    }

    /**
     * Returns true when lit or mode changed this tick.
     */
    private boolean advancePhase() {
        if (mode == VehicleSignalMode.OFF) {
            return false;
        }
        if (++phaseTicks < HALF_PERIOD_TICKS) {
            return false;
        }
        phaseTicks = 0;
        // The countdown drops only at the end of a lit phase. From restore: tick 10 gives 2 and
        // dark, tick 30 gives 1, and at tick 50 it reaches 0 and the signal turns OFF, so three
        // 10-tick flashes.
        if (lit && comfortActive() && --comfortOnPhases == 0) {
            restore(VehicleSignalMode.OFF);
            return true;
        }
        lit = !lit;
        return true;
    }

    public static boolean isValidRequest(int request) {
        // Accepts 0-3 and 5-9; 4 is the bare flag, not a request.
        return VehicleSignalMode.isValidId(request) || request >= TOGGLE_LEFT && request <= THREE_RIGHT;
    }

    public static boolean isComfortRequest(int request) {
        return request == THREE_LEFT || request == THREE_RIGHT;
    }

    public static boolean isValidPacked(int packed) {
        // 4 would mean lit with mode OFF, which the controller never produces.
        return packed >= 0 && packed <= 7 && packed != LIT_FLAG;
    }

    public static VehicleSignalMode modeFromPacked(int packed) {
        return isValidPacked(packed) ? VehicleSignalMode.fromId(packed & 0b11) : VehicleSignalMode.OFF;
    }

    public static boolean litFromPacked(int packed) {
        return isValidPacked(packed) && (packed & LIT_FLAG) != 0;
    }
}
