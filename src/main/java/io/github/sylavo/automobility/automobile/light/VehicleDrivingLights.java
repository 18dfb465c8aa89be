/*
 * Derives brake and reverse lamp flags from driver input and the signed speed along the heading.
 * It keeps the packed result and the last travel direction between calls. Only an authoritative
 * driver with a finite speed gets lights; anything else clears the state.
 */
package io.github.sylavo.automobility.automobile.light;

public final class VehicleDrivingLights {
	public static final int BRAKE_FLAG = 1;
	public static final int REVERSE_FLAG = 1 << 1;
	public static final double DIRECTION_THRESHOLD = 0.005;

	private boolean reversing;
	private boolean reverseSelected;
	private int packed;

	public int packed() { return this.packed; }

	public void reset() {
		this.reversing = this.reverseSelected = false;
		this.packed = 0;
	}

	public int update(boolean authoritativeDriver, boolean engineRunning,
			boolean throttle, boolean reversePedal, boolean awaitingReverseRelease,
			double signedSpeed) {
		if (!authoritativeDriver || !Double.isFinite(signedSpeed)) {
			reset();
			return this.packed;
		}
		if (signedSpeed <= -DIRECTION_THRESHOLD) {
			// Speeds between -0.005 and 0.005 keep the previous direction, so a stopping car does
			// not flip between forward and backward.
			this.reversing = true;
		} else if (signedSpeed >= DIRECTION_THRESHOLD) {
			this.reversing = false;
		}
		// Reverse becomes selected only when the pedal is held without throttle and no release is
		// awaited. It then stays selected until the pedal lifts, the throttle is pressed or the
		// engine stops.
		if (!engineRunning || throttle || !reversePedal) this.reverseSelected = false;
		if (engineRunning && reversePedal && !throttle && !awaitingReverseRelease) {
			this.reverseSelected = true;
		}
		final boolean reverse = engineRunning && reversePedal && !throttle && this.reverseSelected;
		// The brake lamp lights for the reverse pedal when reverse is not engaged, or for throttle
		// while still rolling backward, and brake wins over reverse.
		final boolean brake = !reverse && reversePedal || throttle && this.reversing;
		this.packed = brake ? BRAKE_FLAG : reverse ? REVERSE_FLAG : 0;
		return this.packed;
	}

	public static boolean brakeLit(int flags) {
		return flags == BRAKE_FLAG;
	}
	public static boolean reverseLit(int flags) {
		return flags == REVERSE_FLAG;
	}

	public static double signedSpeed(double deltaX, double deltaZ, float yawDegrees) {
		if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ) || !Float.isFinite(yawDegrees)) return Double.NaN;
		final double heading = Math.toRadians(-yawDegrees);
		// Projects horizontal motion onto the heading from yaw; e.g. yaw 0 gives deltaZ and yaw 90
		// gives -deltaX.
		return deltaX * Math.sin(heading) + deltaZ * Math.cos(heading);
	}
}
