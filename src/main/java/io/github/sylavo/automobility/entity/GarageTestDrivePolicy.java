/*
 * Pure checks for test drives of stored cars: whether a car counts as stopped, whether its time
 * and distance are within limits, and whether the owner alone is driving.
 */
package io.github.sylavo.automobility.entity;

/** Small pure contract for stored-car lifetime, distance and stopped-ownership authority. */
public final class GarageTestDrivePolicy {
    /**
     * 20 * 60 * 20 = 24000 ticks, which is twenty minutes at twenty ticks per second.
     */
    public static final long LIFETIME_TICKS = 20L * 60L * 20L;
    public static final double RADIUS = 512.0D;

    private GarageTestDrivePolicy() {}

    public static boolean stopped(double horizontal, double vertical, double velocitySquared, boolean grounded) {
        // Small tolerances let a grounded car with residual motion count as stopped.
        return grounded && Double.isFinite(horizontal) && Double.isFinite(vertical) && Double.isFinite(velocitySquared)
                && Math.abs(horizontal) <= 0.01D && Math.abs(vertical) <= 0.035D
                && velocitySquared >= 0.0D && velocitySquared <= 0.0025D;
    }

    public static boolean withinLifetime(long started, long now) {
        // A negative start or a clock running backwards counts as expired. The limit is exclusive,
        // so a drive started at tick 0 runs out at tick 24000.
        return started >= 0L && now >= started && now - started < LIFETIME_TICKS;
    }

    public static boolean withinRadius(double distanceSquared) {
        // Callers pass a squared distance, compared against 512 squared, which is 262144; NaN or
        // infinity fails.
        return Double.isFinite(distanceSquared) && distanceSquared >= 0.0D
                && distanceSquared <= RADIUS * RADIUS;
    }

    public static boolean soleDriver(boolean owner, boolean driver, int passengers, boolean carRiding) {
        // passengers == 1 means the driver is the only rider.
        return owner && driver && passengers == 1 && !carRiding;
    }
}
