/*
 * Decides whether automatic headlights show low beam or off from ambient daylight, with
 * hysteresis: they turn on at level 7 or below and off at 11 or above. Samples are taken at most
 * every 5 ticks, and each change needs a run of agreeing samples. The first sample, or one after
 * the tick counter goes backward, adopts the current level directly, and reset forces that path
 * again.
 */
package io.github.sylavo.automobility.automobile.light;

public final class AutomaticVehicleLights {
	public static final int SAMPLE_INTERVAL_TICKS = 5;
	public static final int TURN_ON_LIGHT_LEVEL = 7;
	public static final int TURN_OFF_LIGHT_LEVEL = 11;

	private static final int DARK_SAMPLES_TO_TURN_ON = 2;
	private static final int BRIGHT_SAMPLES_TO_TURN_OFF = 4;

	private boolean initialized;
	private boolean lowBeamActive;
	private int transitionSamples;
	private long lastSampleTick;

	public void reset() {
		this.initialized = false;
		this.lowBeamActive = false;
		this.transitionSamples = 0;
	}

	public boolean isSampleDue(long currentTick) {
		return !this.initialized
				|| currentTick < this.lastSampleTick
				|| currentTick - this.lastSampleTick >= SAMPLE_INTERVAL_TICKS;
	}

	public VehicleLightMode sample(long currentTick, int ambientDaylight) {
		if (!isSampleDue(currentTick)) return effectiveMode();

		// A tick earlier than the last sample means the clock restarted, so state is rebuilt
		// instead of trusting the old run count.
		final boolean clockReset = this.initialized && currentTick < this.lastSampleTick;
		this.lastSampleTick = currentTick;
		if (!this.initialized || clockReset) {
			this.initialized = true;
			this.lowBeamActive = ambientDaylight <= TURN_ON_LIGHT_LEVEL;
			this.transitionSamples = 0;
			return effectiveMode();
		}

		final boolean wantsTransition = this.lowBeamActive
				? ambientDaylight >= TURN_OFF_LIGHT_LEVEL
				: ambientDaylight <= TURN_ON_LIGHT_LEVEL;
		// Any disagreeing sample restarts the run; e.g. while off, levels 5, 9, 6, 4 count 1, 0,
		// 1, 2, and the light switches on at 4.
		this.transitionSamples = wantsTransition ? this.transitionSamples + 1 : 0;
		final int samplesRequired = this.lowBeamActive ? BRIGHT_SAMPLES_TO_TURN_OFF : DARK_SAMPLES_TO_TURN_ON;
		if (this.transitionSamples >= samplesRequired) {
			this.lowBeamActive = !this.lowBeamActive;
			this.transitionSamples = 0;
		}
		return effectiveMode();
	}

	public VehicleLightMode effectiveMode() {
		return this.lowBeamActive ? VehicleLightMode.LOW : VehicleLightMode.OFF;
	}

	public static int ambientDaylight(int skyLight, int skyDarkening) {
		return Math.clamp(skyLight - skyDarkening, 0, 15);
	}
}
