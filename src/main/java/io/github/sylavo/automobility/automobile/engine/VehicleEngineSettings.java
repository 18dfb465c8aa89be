package io.github.sylavo.automobility.automobile.engine;

/** Saved settings for ignition control. */
public record VehicleEngineSettings(boolean automaticStart, int idleShutdownSeconds, boolean lightsWithEngine) {
	public static final int DEFAULT_IDLE_SECONDS = 600;
	public static final int MAX_IDLE_SECONDS = 86_400;
	public static VehicleEngineSettings defaults() { return new VehicleEngineSettings(true, DEFAULT_IDLE_SECONDS, true); }
	/** @return whether a delay is disabled, immediate, or bounded within a day. */
	public static boolean validDelay(int seconds) { return seconds >= -1 && seconds <= MAX_IDLE_SECONDS; }
	/** Replaces an out-of-range delay with the default. */
	public VehicleEngineSettings sanitized() {
		return validDelay(idleShutdownSeconds) ? this : new VehicleEngineSettings(automaticStart, DEFAULT_IDLE_SECONDS, lightsWithEngine);
	}
	/** Applies an administrator limit to the saved delay. */
	public VehicleEngineSettings restricted(int maximumSeconds, boolean allowNever) {
		var safe = sanitized();
		int delay = safe.idleShutdownSeconds;
		// When Never is disallowed, it becomes the default capped by the maximum, e.g. a maximum
		// of 300 gives 300.
		if (delay < 0 && !allowNever) delay = Math.min(DEFAULT_IDLE_SECONDS, maximumSeconds);
		// For example, 1800 with a maximum of 600 becomes 600.
		if (delay >= 0) delay = Math.min(delay, maximumSeconds);
		return new VehicleEngineSettings(safe.automaticStart, delay, safe.lightsWithEngine);
	}
	/** Steps from Immediate up through the delays to the maximum, then to Never if allowed, then back to Immediate. */
	public static int nextDelay(int current, int maximum, boolean allowNever) {
		if (current < 0) return 0;
		if (current >= maximum) return allowNever ? -1 : 0;
		// With a maximum of 1000, the cycle is 0, 60, 300, 600, 1000, then Never or Immediate.
		for (int seconds : new int[] {60, 300, 600, 1_800, 3_600, 86_400}) if (seconds > current) return Math.min(seconds, maximum);
		// Reached only when the maximum exceeds the last step.
		return allowNever ? -1 : 0;
	}
}
