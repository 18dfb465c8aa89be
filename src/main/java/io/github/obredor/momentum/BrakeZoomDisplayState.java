package io.github.obredor.momentum;

/**
 * Brake-zoom display state: latches the offset each tick and interpolates
 * between ticks, or smooths it with a critically damped filter in comfort mode.
 */
public final class BrakeZoomDisplayState {

    private float previous;
    private float current;
    private boolean comfort;
    private float cap;
    private double stageOne;
    private double stageTwo;
    private double beforeOne;
    private double beforeTwo;
    private double target;

    private static final double OMEGA = 4.0;
    private static final double TICK_SECONDS = 0.05;

    /** Latches the offset without comfort smoothing. */
    public void tick(float decel) {
        tick(decel, false, 0.0F);
    }

    /**
     * Comfort output is clamped to the limit, itself clamped to [0, 5].
     * Switching mode or changing the comfort limit resets the state.
     */
    public void tick(float decel, boolean comfortMode, float dynamicLimit) {
        float safeLimit = Float.isFinite(dynamicLimit)
                ? Math.clamp(dynamicLimit, 0.0F, 5.0F)
                : 0.0F;
        // Reset runs before comfort and cap are reassigned, so the mode reset() clears is restored
        // at once. A limit change only resets while in comfort mode.
        if (comfort != comfortMode || (comfortMode && cap != safeLimit)) {
            reset();
        }
        comfort = comfortMode;
        cap = safeLimit;

        if (comfort) {
            beforeOne = stageOne;
            beforeTwo = stageTwo;
            target = Float.isFinite(decel) ? Math.clamp(decel, 0.0F, cap) : 0.0D;
            // Per-tick decay exp(-4 × 0.05) = exp(-0.2) ≈ 0.819, so the first stage closes about
            // 18% of its gap to the target each tick.
            double age = Math.exp(-OMEGA * TICK_SECONDS);
            stageOne = target + (beforeOne - target) * age;
            // output() reads the beforeOne/beforeTwo snapshot taken above, so it must run after
            // that snapshot.
            stageTwo = output(TICK_SECONDS);
            return;
        }

        previous = current;
        current = Float.isFinite(decel) ? Math.max(0.0f, decel) : 0.0f;
    }

    /**
     * Interpolates previous→current by the partial tick; in comfort mode
     * evaluates the smoothed output at that point within the tick.
     */
    public float sample(float partialTick) {
        // A NaN partial tick is treated as the end of the tick.
        float alpha = Float.isNaN(partialTick)
                ? 1.0f
                : Math.max(0.0f, Math.min(1.0f, partialTick));
        if (comfort) return (float) Math.clamp(output(alpha * TICK_SECONDS), 0.0D, cap);
        return previous + (current - previous) * alpha;
    }

    /**
     * Critically damped response over the tick. At age 0 it returns beforeTwo, so sampling at
     * partial tick 0 continues from the last tick's output.
     */
    private double output(double age) {
        return target
                + (beforeTwo - target + OMEGA * age * (beforeOne - target))
                * Math.exp(-OMEGA * age);
    }

    /** Clears all latched and smoothed values back to zero. */
    public void reset() {
        previous = 0.0f;
        current = 0.0f;
        comfort = false;
        cap = 0.0F;
        target = 0.0D;
        beforeOne = 0.0D;
        beforeTwo = 0.0D;
        stageOne = 0.0D;
        stageTwo = 0.0D;
    }

    /**
     * Drop in speed magnitude from the previous to the current sample.
     * Non-finite values yield zero.
     */
    public static float deceleration(float previousSpeed, float currentSpeed) {
        if (!Float.isFinite(previousSpeed) || !Float.isFinite(currentSpeed)) {
            return 0.0f;
        }
        // Uses magnitudes, so direction is ignored. For example, 0.8 then -0.3 gives 0.5, and any
        // speed gain gives 0.
        return Math.max(0.0f, Math.abs(previousSpeed) - Math.abs(currentSpeed));
    }
}
