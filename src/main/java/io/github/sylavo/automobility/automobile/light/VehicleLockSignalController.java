/*
 * Flashes the hazard lights to confirm locking or unlocking, once for locking and twice for
 * unlocking, with each phase lasting 5 ticks. It runs only while visible and with no manual signal
 * on. packed combines the hazard id with 4 while lit, and visiblePacked lets a manual signal
 * override the confirmation.
 */
package io.github.sylavo.automobility.automobile.light;

public final class VehicleLockSignalController {
	public static final int HALF_PERIOD_TICKS = 5;

	private int remainingOnPhases;
	private int phaseTicks;
	private boolean lit;

	public boolean active() { return this.remainingOnPhases > 0; }
	public int packed() { return active() ? VehicleSignalMode.HAZARD.id() | (this.lit ? 4 : 0) : 0; }

	public boolean confirm(boolean locking, boolean visible, VehicleSignalMode signal) {
		final int previous = packed();
		clear();
		if (visible && signal == VehicleSignalMode.OFF) {
			this.remainingOnPhases = locking ? 1 : 2;
			this.lit = true;
		}
		return previous != packed();
	}

	public boolean tick(boolean visible, VehicleSignalMode signal) {
		if (!visible || signal != VehicleSignalMode.OFF) return clear();
		if (!active()) return false;
		if (++this.phaseTicks < HALF_PERIOD_TICKS) return false;
		this.phaseTicks = 0;
		// Counting happens at the end of a lit phase, so unlocking goes lit, dark, lit and then
		// clears.
		if (this.lit && --this.remainingOnPhases == 0) return clear();
		this.lit = !this.lit;
		return true;
	}

	public boolean clear() {
		final boolean changed = active() || this.lit;
		this.remainingOnPhases = this.phaseTicks = 0;
		this.lit = false;
		return changed;
	}

	public static int visiblePacked(int manual, int confirmation) {
		if (VehicleSignalController.modeFromPacked(manual) != VehicleSignalMode.OFF) return manual;
		return VehicleSignalController.isValidPacked(confirmation) ? confirmation : 0;
	}
}
