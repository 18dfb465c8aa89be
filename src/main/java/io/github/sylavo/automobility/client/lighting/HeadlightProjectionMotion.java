/*
 * Two pure policy functions. engineShake yields a small cosine wobble over game time plus partial
 * tick, and zero when the engine is off or driving is stabilized. reuseCandidate allows reuse only
 * for an exact native car with no visible passenger that is either off or stabilized.
 */
package io.github.sylavo.automobility.client.lighting;

/**
 * Motion policy for the headlight projection: engine shake and whether a
 * previous projection may be reused.
 */
final class HeadlightProjectionMotion {
    private HeadlightProjectionMotion() {
    }

    static float engineShake(boolean engineRunning, long gameTime, float partialTick,
                             boolean drivingStabilized) {
        if (!engineRunning || drivingStabilized) {
            return 0.0f;
        }

        // The amplitude is 1/156 ≈ 0.0064, at 2.7 radians per tick.
        return (float) (Math.cos((gameTime + partialTick) * 2.7) / 156.0);
    }

    static boolean reuseCandidate(boolean exactNativeCar, boolean engineRunning,
                                  boolean visiblePassenger,
                                  boolean drivingStabilized) {
        return exactNativeCar && !visiblePassenger
            && (!engineRunning || drivingStabilized);
    }
}
