/*
 * Remembers which light mode a high-beam toggle should return to, scoped to one world, vehicle and
 * driver compared by identity; a null argument resets everything. Callers feed each observed mode
 * to observe, and toggleHigh observes first, then bases its choice on a pending request if there
 * is one. A request clears once the light is seen switching to it, or after REQUEST_TIMEOUT_TICKS.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.automobile.light.VehicleLightMode;

public final class VehicleHighBeamReturn {
	public static final int REQUEST_TIMEOUT_TICKS = 40;
	private Object world, vehicle, driver;
	private VehicleLightMode lastObserved, returnMode, pendingMode;
	private long lastTick, pendingSinceTick;
	private boolean pendingAmbiguous;

	public void observe(Object world, Object vehicle, Object driver, VehicleLightMode observed, long tick) {
		if (world == null || vehicle == null || driver == null || observed == null) {reset(); return;}
		if (this.world != world || this.vehicle != vehicle || this.driver != driver) {reset(); this.world = world; this.vehicle = vehicle; this.driver = driver; lastObserved = observed; lastTick = tick; return;}
		if (tick < lastTick) clearIntent();
		if (pendingMode != null) {
			long elapsed = tick - pendingSinceTick;
			// On expiry, or if ticks ran backwards, a request that did take effect keeps the
			// return mode, and otherwise all intent is dropped. Before expiry, confirmation needs
			// a fresh change to the requested mode and is skipped for requests made while another
			// was pending.
			if (elapsed < 0 || elapsed >= REQUEST_TIMEOUT_TICKS) {if (observed == pendingMode) clearPending(); else clearIntent();}
			else if (!pendingAmbiguous && observed != lastObserved && observed == pendingMode) clearPending();
		}
		if (pendingMode == null && returnMode != null && observed != VehicleLightMode.HIGH) clearIntent();
		lastObserved = observed;
		lastTick = tick;
	}

	public VehicleLightMode toggleHigh(Object world, Object vehicle, Object driver, VehicleLightMode observed, long tick) {
		observe(world, vehicle, driver, observed, tick);
		if (this.world == null) return null;
		VehicleLightMode current = pendingMode == null ? observed : pendingMode;
		VehicleLightMode requested = current == VehicleLightMode.HIGH
			? returnMode == null ? VehicleLightMode.LOW : returnMode
			: VehicleLightMode.HIGH;
		// Only AUTO and POSITION are remembered: AUTO, toggle, HIGH, toggle gives AUTO back, while
		// LOW returns to LOW.
		returnMode = requested == VehicleLightMode.HIGH && (current == VehicleLightMode.AUTO || current == VehicleLightMode.POSITION) ? current : null;
		pendingAmbiguous = pendingMode != null;
		pendingMode = requested;
		pendingSinceTick = tick;
		return requested;
	}

	/** Every world, driver or vehicle change ends the high-beam return scope. */
	public void reset() {
		world = vehicle = driver = null;
		lastObserved = null;
		lastTick = 0;
		clearIntent();
	}

	private void clearIntent() {
		returnMode = null;
		clearPending();
	}

	private void clearPending() {
		pendingMode = null;
		pendingSinceTick = 0;
		pendingAmbiguous = false;
	}
}
