package io.github.sylavo.automobility.automobile.engine;

/** Ignition state machine (off, starting, running) with automatic start and idle shutdown while vacant. */
public final class VehicleIgnition {
	public static final int OFF = 0;
	public static final int STARTING = 1;
	public static final int RUNNING = 2;
	/** Ticks spent starting before the engine counts as running. */
	public static final int START_TICKS = 12;
	private int state = OFF;
	private long startAt = -1;
	private long vacantAt = -1;
	/**
	 * MIN_VALUE marks that no start has happened, and it is checked before subtracting so the
	 * subtraction cannot overflow.
	 */
	private long lastStart = Long.MIN_VALUE;
	private boolean waitForThrottleRelease;

	public int state() { return state; }
	public long vacantAt() { return vacantAt; }
	public long startedAt() { return startAt; }
	/** @return whether the request changed the ignition state */
	public boolean request(boolean start, long tick, boolean hasEngine) {
		if (!start) {
			if (state == OFF) return false;
			// Setting the wait flag stops automatic start from cranking again while the throttle
			// is still held.
			state = OFF; startAt = -1; vacantAt = -1; waitForThrottleRelease = true; return true;
		}
		// Starts only from OFF, at least 20 ticks after the previous start.
		if (!hasEngine || state != OFF || (lastStart != Long.MIN_VALUE && tick - lastStart < 20)) return false;
		state = STARTING; startAt = lastStart = tick; vacantAt = -1; waitForThrottleRelease = false; return true;
	}

	/** @return {@code true} when a cranking pulse should be emitted this tick */
	public boolean tick(long tick, boolean occupied, boolean readyToDrive, boolean throttling,
			boolean hasEngine, VehicleEngineSettings settings) {
		// Throttle counts as both the request and the held input.
		return tick(tick, occupied, readyToDrive, throttling, throttling, hasEngine, settings);
	}

	/** @return {@code true} when a cranking pulse should be emitted this tick */
	public boolean tick(long tick, boolean occupied, boolean eligible, boolean requested,
			boolean held, boolean hasEngine, VehicleEngineSettings settings) {
		// Cleared before the crank check, so a single released tick re-enables automatic start.
		if (!held) waitForThrottleRelease = false;
		// Losing the engine forces OFF and also sets the throttle-release wait.
		if (!hasEngine) { request(false, tick, false); return false; }
		// After a key-off, automatic start waits until the throttle has been released once.
		boolean crank = state == OFF && eligible && requested && settings.automaticStart()
			&& !waitForThrottleRelease && request(true, tick, true);
		// On the cranking tick the difference is 0, so RUNNING comes 12 ticks later.
		if (state == STARTING && tick - startAt >= START_TICKS) state = RUNNING;
		if (state == OFF) return crank;
		if (occupied) vacantAt = -1;
		else {
			// Also restarts the timer if the clock is behind the stored vacancy tick.
			if (vacantAt < 0 || tick < vacantAt) vacantAt = tick;
			// Seconds are converted to ticks in long arithmetic, e.g. 600 becomes 12000. A value
			// of -1 never shuts down; 0 shuts down on the first vacant tick.
			if (settings.idleShutdownSeconds() >= 0 && tick - vacantAt >= settings.idleShutdownSeconds() * 20L) {
				request(false, tick, hasEngine);
			}
		}
		return crank;
	}

	public void restoreUnloaded(int savedState, long savedStartAt, long savedVacantAt, boolean sameServerSession) {
		// State survives only within the same server session and the valid range. Clearing
		// lastStart lifts the restart cooldown.
		state = sameServerSession && savedState >= OFF && savedState <= RUNNING ? savedState : OFF;
		startAt = state == STARTING ? savedStartAt : -1; vacantAt = state == OFF ? -1 : savedVacantAt;
		lastStart = Long.MIN_VALUE; waitForThrottleRelease = false;
	}
}
