/*
 * Decides, one tick at a time, when a left or right signal should switch itself off. The driver
 * must first steer toward the signalled side while yaw builds up at least 15 degrees, which arms
 * the cancel. Then steering must stay near center for 5 ticks in a row, at which point tick
 * returns true once and resets. Failed preconditions, a yaw jump over 30 degrees, a mode change or
 * hard countersteer all clear progress through reset. All progress lives in instance fields, so
 * one instance must be fed every tick in order.
 */
package io.github.sylavo.automobility.automobile.light;

public final class VehicleSignalAutoCancel {
    /**
     * Speed must be strictly above this, so stopping or reversing discards all turn progress.
     */
    public static final float MIN_FORWARD_SPEED = 0.035F;
    public static final float TURN_STEERING = 0.25F;
    public static final float CENTER_STEERING = 0.1F;
    public static final double TURN_DEGREES = 15;
    public static final double MAX_YAW_STEP = 30;
    public static final int CENTER_TICKS = 5;

    private VehicleSignalMode trackedMode = VehicleSignalMode.OFF;
    private boolean haveYaw;
    private float previousYaw;
    private double turnDegrees;
    private boolean armed;
    private int centeredTicks;

    public boolean tick(VehicleSignalMode mode, boolean actualDriver, boolean automaticCancel,
                        float steering, float signedForwardSpeed, float yaw) {
        // Any unusable input, including NaN or infinite values, resets rather than pausing, so
        // progress never survives these ticks.
        if (mode == null || !mode.directional() || !actualDriver || !automaticCancel
                || !Float.isFinite(steering) || !Float.isFinite(signedForwardSpeed)
                || !Float.isFinite(yaw) || signedForwardSpeed <= MIN_FORWARD_SPEED) {
            reset();
            return false;
        }
        // reset leaves trackedMode at OFF, so the first valid tick always records the mode, and
        // switching LEFT to RIGHT restarts tracking.
        if (trackedMode != mode) {
            reset();
            trackedMode = mode;
        }
        // A yaw delta needs two samples, so the first tick only stores the baseline.
        if (!haveYaw) {
            previousYaw = yaw;
            haveYaw = true;
            return false;
        }

        // Java's remainder keeps the dividend's sign, so both wrap corrections are needed:
        // previous 350, yaw 10 gives -340, corrected to +20.
        double yawDelta = ((double) yaw - previousYaw) % 360.0;
        if (yawDelta > 180.0) {
            yawDelta -= 360.0;
        } else if (yawDelta < -180.0) {
            yawDelta += 360.0;
        }
        previousYaw = yaw;
        // A jump this large is treated as a discontinuity rather than a turn.
        if (Math.abs(yawDelta) > MAX_YAW_STEP) {
            reset();
            return false;
        }

        // directedSteering is positive when steering agrees with the signal, so negative steering
        // counts as leftward.
        int direction = mode == VehicleSignalMode.LEFT ? -1 : 1;
        float directedSteering = direction * steering;
        if (directedSteering <= -TURN_STEERING) {
            reset();
            return false;
        }
        // Steering between 0.1 and 0.25 neither counts as centered nor adds turn progress, and it
        // clears the centered count.
        if (Math.abs(steering) <= CENTER_STEERING) {
            if (++centeredTicks >= CENTER_TICKS) {
                if (armed) {
                    reset();
                    return true;
                }
                // Centering without having armed discards the turn so far. Pinning the count keeps
                // it saturated instead of growing without bound.
                turnDegrees = 0;
                centeredTicks = CENTER_TICKS;
            }
            return false;
        }
        centeredTicks = 0;
        if (!armed && directedSteering >= TURN_STEERING) {
            // Yaw against the signal subtracts, floored at 0. For LEFT with yawDelta -4 per tick,
            // four ticks reach 16 and arm. Armed then stays set until reset.
            turnDegrees = Math.max(0, turnDegrees + direction * yawDelta);
            armed = turnDegrees >= TURN_DEGREES;
        }
        return false;
    }

    public void reset() {
        trackedMode = VehicleSignalMode.OFF;
        haveYaw = false;
        previousYaw = 0;
        turnDegrees = 0;
        armed = false;
        centeredTicks = 0;
    }
}
