package io.github.sylavo.automobility.automobile.driving;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Decides whether a car's driving mode may be changed, based on an installable policy. */
public final class VehicleDrivingModeSupport {
	/**
	 * Bit flags combined by capabilities().
	 */
	public static final int SUPPORTED = 1, ALLOWED = 2;
	/**
	 * In blocks/tick, so 0.02 is 0.4 blocks per second.
	 */
	public static final double STOPPED_SPEED = 0.02d;
	private static BooleanSupplier policy;
	private VehicleDrivingModeSupport() {}
	public static void install(BooleanSupplier allowed) { policy = Objects.requireNonNull(allowed); }
	public static int capabilities() {
		// With no policy installed, neither flag is set. The policy is asked again on every call.
		return policy == null ? 0 : SUPPORTED | (policy.getAsBoolean() ? ALLOWED : 0);
	}
	/** Whether the car's largest known horizontal speed, in blocks per tick, is at most {@link #STOPPED_SPEED}. */
	public static boolean stationary(AutomobileEntity car) {
		// Takes the largest estimate so that any single reading showing motion blocks a change. A
		// NaN estimate yields NaN, which fails the finite check below.
		double speed = Math.max(car.calculateEffectiveSpeed(), Math.abs(car.getHSpeed()));
		speed = Math.max(speed, car.getDeltaMovement().horizontalDistance());
		// Measured movement is only consulted on the server side.
		if (!car.level().isClientSide()) speed = Math.max(speed, car.getMeasuredMovement().horizontalDistance());
		return Double.isFinite(speed) && speed <= STOPPED_SPEED;
	}
	public static boolean mayChange(AutomobileEntity car, VehicleDrivingMode requested) {
		if (requested == null) return false;
		int status = capabilities();
		return mayChange(car.getVehicleDrivingMode(), requested,
			(status & SUPPORTED) != 0, (status & ALLOWED) != 0, stationary(car));
	}
	/** The same mode always passes; any change needs support and a stopped car, and only INHERIT skips the allowance. */
	public static boolean mayChange(VehicleDrivingMode current, VehicleDrivingMode requested,
			boolean supported, boolean allowed, boolean stationary) {
		return current != null && requested != null
			&& (current == requested || (supported && stationary
				&& (requested == VehicleDrivingMode.INHERIT || allowed)));
	}
}
