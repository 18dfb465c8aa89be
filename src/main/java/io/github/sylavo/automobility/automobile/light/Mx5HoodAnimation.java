/*
 * Drives the hood's open progress through a hinge animation that swings fully over 16 ticks; tick
 * advances it and sample interpolates it.
 */
package io.github.sylavo.automobility.automobile.light;

public final class Mx5HoodAnimation {
	public static final int DURATION_TICKS = 16;

	private final TickDrivenHingeAnimation hinge = new TickDrivenHingeAnimation();

	public void tick(boolean open) {
		this.hinge.tick(open, DURATION_TICKS);
	}

	public float sample(float tickDelta, boolean open) {
		return this.hinge.sample(tickDelta, open);
	}

	public void reset() {
		this.hinge.reset();
	}
}
