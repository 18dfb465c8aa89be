package io.github.sylavo.automobility.entity;

public final class GaragePlacementPolicy {
    private GaragePlacementPolicy() {}

    /**
     * Lift needed to bring the bounds' bottom up to the surface, plus a small epsilon
     * against overlapping the block top; NaN for non-finite input.
     */
    public static double liftForGround(double standableHeight, double floatingBoundsMinY) {
        if (!Double.isFinite(standableHeight) || !Double.isFinite(floatingBoundsMinY)) return Double.NaN;
        // Bounds already above the surface get only the epsilon. Example: a surface at 64.0 and a
        // minY of 63.5 give 0.5 + 0.015 = 0.515.
        return Math.max(0, standableHeight - floatingBoundsMinY) + 0.015;
    }
}
