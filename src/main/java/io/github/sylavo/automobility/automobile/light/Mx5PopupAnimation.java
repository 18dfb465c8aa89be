/*
 * Animates one popup headlight's open progress through a hinge animation, 12 ticks by default.
 * requestedOpen raises a lamp whenever its mode emits a beam.
 */
package io.github.sylavo.automobility.automobile.light;

public final class Mx5PopupAnimation {
	public static final int DURATION_TICKS = 12;

	private final TickDrivenHingeAnimation hinge = new TickDrivenHingeAnimation();

	public static boolean requestedOpen(VehicleLightMode effectiveMode) {
		return effectiveMode.emitsHeadlightBeam();
	}

	public void tick(boolean open) {
		tick(open, DURATION_TICKS);
	}

	public void tick(boolean open, int durationTicks) {
		this.hinge.tick(open, durationTicks);
	}

	public float sample(float tickDelta, boolean open) {
		return this.hinge.sample(tickDelta, open);
	}

	public void reset() {
		this.hinge.reset();
	}
}
