/*
 * Combines one frame, wheel and engine into the figures driving uses; from must be called before
 * the getters, which otherwise return zero.
 */
package io.github.sylavo.automobility.automobile;

/**
 * Driving values of a frame, wheel and engine. Acceleration, handling and grip run 0..1; the
 * comfortable speed is in blocks/tick.
 */
public class AutomobileStats {
	private float acceleration;
	private float comfortableSpeed;
	private float handling;
	private float grip;

	/** Heavier frames accelerate, reach speed and turn worse; grippier wheels turn better. */
	public void from(AutomobileFrame frame, AutomobileWheel wheel, AutomobileEngine engine) {
		// E.g. a stone engine (torque 0.35) on a standard frame (weight 0.6) gives 0.35 / 1.6 =
		// 0.219 acceleration and 0.5 × 0.85 = 0.425 blocks/tick, and with standard wheels (grip
		// 0.6) handling is 0.7 × 0.8 = 0.56.
		this.acceleration = Math.clamp(engine.torque() / (1f + frame.weight()), 0f, 1f);
		this.comfortableSpeed = engine.speed() * (1f - frame.weight() * 0.25f);
		this.handling = Math.clamp((1f - frame.weight() * 0.5f) * (0.5f + wheel.grip() * 0.5f), 0f, 1f);
		this.grip = wheel.grip();
	}

	public float getAcceleration() {
		return acceleration;
	}

	/** The comfortable speed before any driving-mode scaling. */
	public float getBaseComfortableSpeed() {
		return comfortableSpeed;
	}

	public float getComfortableSpeed() {
		return comfortableSpeed;
	}

	public float getHandling() {
		return handling;
	}

	public float getGrip() {
		return grip;
	}
}
