/*
 * Smooths a raw km/h reading into the whole number shown on the HUD, keeping one displayed value
 * per world and vehicle pair, matched by identity. On each tick, update clamps and rounds the
 * reading and starts over when the pair changes or a tick is skipped. Otherwise it holds small
 * wobbles until a new value repeats on three ticks in a row, while valueFor reads the current
 * value without advancing it.
 */
package io.github.obredor.momentum.hud;

final class HudSpeedDisplayState {

    private static final double HOLD_RADIUS_KMH = 0.7D;
    private static final int CONFIRMATION_SAMPLES = 3;

    private Object world;
    private Object vehicle;
    private long lastTick;
    private boolean initialized;
    private int displayed;
    private int pendingCandidate;
    private int pendingSamples;

    int update(Object world, Object vehicle, long tick, double rawKmh) {
        if (world == null || vehicle == null || !Double.isFinite(rawKmh)) {
            reset();
            return 0;
        }
        // The reading is clamped to 0 to 999 before rounding, so 1200.4 shows 999 and -3 shows 0.
        double clamped = Math.max(0.0D, Math.min(999.0D, rawKmh));
        int candidate = nearest(clamped);
        if (!initialized || this.world != world || this.vehicle != vehicle) {
            return initialize(world, vehicle, tick, candidate);
        }
        if (tick == lastTick) return displayed;
        // Any tick other than lastTick + 1 starts over from the current candidate, with no
        // smoothing.
        if (tick < lastTick || tick != lastTick + 1L) {
            return initialize(world, vehicle, tick, candidate);
        }
        lastTick = tick;
        // Stopping, or a jump of two or more, is shown at once without confirmation.
        if (candidate == 0 || Math.abs(candidate - displayed) >= 2) return commit(candidate);
        // With 50 shown, 50.6 rounds to 51 but stays 50 because it is within 0.7, while 50.8 also
        // rounds to 51 and starts the confirmation count.
        if (clamped >= displayed - HOLD_RADIUS_KMH && clamped <= displayed + HOLD_RADIUS_KMH) {
            clearPending();
            return displayed;
        }
        // A different candidate restarts the count at one, so 51, 49, 51 never reaches three.
        if (pendingSamples != 0 && pendingCandidate == candidate) pendingSamples++;
        else {
            pendingCandidate = candidate;
            pendingSamples = 1;
        }
        return pendingSamples >= CONFIRMATION_SAMPLES ? commit(candidate) : displayed;
    }

    int valueFor(Object world, Object vehicle, double fallbackRawKmh) {
        // This never changes state: for a pair it is not tracking, it just rounds and clamps the
        // fallback reading.
        return initialized && this.world == world && this.vehicle == vehicle ? displayed : nearest(fallbackRawKmh);
    }

    void reset() {
        world = null;
        vehicle = null;
        lastTick = 0L;
        initialized = false;
        displayed = 0;
        clearPending();
    }

    private int initialize(Object world, Object vehicle, long tick, int candidate) {
        this.world = world;
        this.vehicle = vehicle;
        lastTick = tick;
        initialized = true;
        return commit(candidate);
    }

    private int commit(int candidate) {
        displayed = candidate;
        clearPending();
        return displayed;
    }

    private void clearPending() {
        pendingCandidate = 0;
        pendingSamples = 0;
    }

    private static int nearest(double speedKmh) {
        if (!Double.isFinite(speedKmh)) return 0;
        return (int) Math.round(Math.max(0.0D, Math.min(999.0D, speedKmh)));
    }
}
