/*
 * Turns a stream of signal-lamp samples into TICK and TOCK edges. Each observe call compares the
 * new sample with fields saved from the previous call. An edge is reported only when the world,
 * vehicle, driver and sound epoch are the same instances, volume and mute flag are unchanged, and
 * at most 250 ms passed; otherwise the sample only primes the state. Null inputs, pausing or zero
 * volume reset the observer.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.automobile.light.VehicleSignalMode;

/** Transition detector for global signal audio; a pause resets it, so resuming emits nothing. */
public final class VehicleSignalAudioObserver {
    /**
     * 250 ms in nanoseconds; a longer or negative gap between observations counts as a break, not
     * a transition.
     */
    public static final long MAX_OBSERVATION_GAP_NS = 250_000_000L;

    public enum Edge { NONE, TICK, TOCK }

    private Object world;
    private Object vehicle;
    private Object driver;
    private Object soundEpoch;
    private VehicleSignalMode mode;
    private boolean lit;
    private boolean mixerMuted;
    private boolean initialized;
    private int volume;
    private long observedAt;

    public Edge observe(Object world, Object vehicle, Object driver, Object soundEpoch,
                        VehicleSignalMode mode, boolean lit, int volume, boolean paused,
                        boolean mixerMuted, long nowNanos) {
        int safeVolume = Math.clamp(volume, 0, 100);
        if (world == null || vehicle == null || driver == null || soundEpoch == null
                || mode == null || paused || safeVolume == 0) {
            reset();
            return Edge.NONE;
        }
        long elapsed = nowNanos - observedAt;
        // The comparison uses ==, so an equal but distinct object still breaks continuity.
        boolean continuous = initialized && this.world == world
                && this.vehicle == vehicle && this.driver == driver
                && this.soundEpoch == soundEpoch && this.volume == safeVolume
                && this.mixerMuted == mixerMuted
                && elapsed >= 0 && elapsed <= MAX_OBSERVATION_GAP_NS;
        Edge edge = Edge.NONE;
        // In OFF mode no edge is ever emitted, even if lit changes.
        if (continuous && mode != VehicleSignalMode.OFF) {
            // Switching on from OFF counts as coming from an unlit state
            boolean previousLit = this.mode == VehicleSignalMode.OFF
                    ? false
                    : this.lit;
            // A previous value of false with lit true gives TICK, and true to false gives TOCK; an
            // unchanged value gives NONE.
            if (previousLit != lit) edge = lit ? Edge.TICK : Edge.TOCK;
        }
        // State is stored on every non-reset call, including ones that emitted nothing, so the
        // next call compares against this sample.
        this.world = world;
        this.vehicle = vehicle;
        this.driver = driver;
        this.soundEpoch = soundEpoch;
        this.mode = mode;
        this.lit = lit;
        this.volume = safeVolume;
        this.mixerMuted = mixerMuted;
        this.observedAt = nowNanos;
        initialized = true;
        return edge;
    }

    public void reset() {
        // Only identities, mode and initialized are cleared; lit, volume and observedAt remain but
        // are not read until initialized is true again.
        world = vehicle = driver = soundEpoch = null;
        mode = null;
        initialized = false;
    }
}
