/*
 * Moves a 0–1 progress toward open or closed by one step per tick, with easing between the last
 * two ticks. The first tick snaps straight to the target, and before any tick sample returns the
 * requested end.
 */
package io.github.sylavo.automobility.automobile.light;

final class TickDrivenHingeAnimation {
	private boolean initialized;
	private float previous;
	private float current;

	void tick(boolean open, int durationTicks) {
		if (durationTicks < 1) throw new IllegalArgumentException("Positive hinge duration required");
		final float target = open ? 1f : 0f;
		if (!this.initialized) {
			this.current = this.previous = target;
			this.initialized = true;
			return;
		}
		this.previous = this.current;
		final float step = 1f / durationTicks;
		final float difference = target - this.current;
		// Within one step plus a small tolerance, progress lands exactly on the target; e.g. 12
		// ticks give steps of 1/12.
		this.current = Math.abs(difference) <= step + 1.0e-6f
				? target
				: this.current + Math.copySign(step, difference);
	}

	float sample(float tickDelta, boolean open) {
		if (!this.initialized) return open ? 1f : 0f;
		final float partial = Float.isFinite(tickDelta) ? Math.clamp(tickDelta, 0f, 1f) : 0f;
		float t = this.previous + (this.current - this.previous) * partial;
		// Smoothstep easing 3t² − 2t³: t 0.5 stays 0.5, while 0.25 becomes 0.15625.
		return t * t * (3f - 2f * t);
	}

	void reset() {
		this.initialized = false;
		this.previous = this.current = 0f;
	}
}
