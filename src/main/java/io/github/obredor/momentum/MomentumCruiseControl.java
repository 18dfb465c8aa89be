/*
 * Holds one cruise target bound to one car, world and driver. toggle or resume engages it, and
 * tick keeps it alive by asking the server's cruise motor for a lease on every client tick.
 * drives() is read from the car's input hook to add throttle only while the lease is granted, the
 * driver is not pressing forward and the car is not above the target. All state is static and
 * touched from the client thread; speeds convert as blocks per tick × 72 = km/h.
 */
package io.github.obredor.momentum;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.platform.Platform;
import io.github.obredor.momentum.config.MomentumConfig;
import io.github.obredor.momentum.network.CruiseMotorClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client cruise control for the car the local player drives. The target is held through the
 * server's cruise motor lease; 1 block per tick is 72 km/h.
 */
public final class MomentumCruiseControl {
	/**
	 * Each increase or decrease moves the target by 5 km/h before clamping.
	 */
	public static final float STEP_KMH = 5F;

	public enum Action { ENGAGED, DISENGAGED, RESUMED, ADJUSTED, ALREADY_ACTIVE, TOO_SLOW, NOT_ACTIVE, NO_SAVED_TARGET }

	/**
	 * Carries the target and the minimum so the caller can build its message; targetKmh is NaN
	 * when no target is saved.
	 */
	public record Result(Action action, float targetKmh, float minimumKmh) {}

	/** The (car, world, driver) the target belongs to; it outlives deactivation so resume can reuse it. */
	private static final CruiseVehicleContext context = new CruiseVehicleContext();
	private static boolean active;
	/**
	 * NaN means no saved target; canResumeFor depends on this through its Float.isFinite check.
	 */
	private static float targetKmh = Float.NaN;
	/** Whether the last tick's lease covered the car, so the throttle is held for it. */
	private static boolean motorActive;
	/**
	 * True while the driver holds forward; the motor is told about manual forward only on the
	 * first tick of each hold.
	 */
	private static boolean manualForward;

	private MomentumCruiseControl() {}

	public static boolean isEnabled() {
		return MomentumConfig.gameplay().cruise.enabled;
	}

	public static boolean isActiveFor(AutomobileEntity car) {
		return active && matches(car);
	}

	public static boolean canResumeFor(AutomobileEntity car) {
		return !active && isEnabled() && Float.isFinite(targetKmh) && matches(car);
	}

	public static float getTargetKmh() {
		return targetKmh;
	}

	/**
	 * Whether cruise holds the throttle of this car right now: a granted lease, no manual forward,
	 * and not above the target (above it the car coasts down; the motor limit never slows it).
	 */
	public static boolean drives(AutomobileEntity car) {
		// With a target of 80, the motor drives at 80.4 km/h but not at 80.6, where the car coasts
		// down.
		return motorActive && !manualForward && isActiveFor(car) && speedKmh(car) <= targetKmh + 0.5F;
	}

	public static Result toggle(AutomobileEntity car) {
		if (isActiveFor(car)) {
			deactivate();
			return result(Action.DISENGAGED);
		}
		if (!isEnabled()) return result(Action.NOT_ACTIVE);
		float speed = speedKmh(car);
		// With a minimum of 10, a car at 8 km/h gets TOO_SLOW and nothing changes.
		if (speed < minimum()) return result(Action.TOO_SLOW);
		engage(car, speed);
		return result(Action.ENGAGED);
	}

	public static Result adjustTarget(AutomobileEntity car, int steps) {
		if (!isActiveFor(car)) return result(Action.NOT_ACTIVE);
		// From a target of 80, one step down gives 75; fifty steps up gives 330, which is clamped
		// to maxTargetKmh (200 by default).
		targetKmh = clamp(targetKmh + steps * STEP_KMH);
		return result(Action.ADJUSTED);
	}

	public static Result resume(AutomobileEntity car) {
		if (isActiveFor(car)) return result(Action.ALREADY_ACTIVE);
		if (!isEnabled()) return result(Action.NOT_ACTIVE);
		// Reaching this line means cruise is inactive and enabled, so NO_SAVED_TARGET means a NaN
		// target or a different car, world or driver.
		if (!canResumeFor(car)) return result(Action.NO_SAVED_TARGET);
		// The minimum speed is checked against the current speed, but engage then uses the saved
		// target, not this speed.
		if (speedKmh(car) < minimum()) return result(Action.TOO_SLOW);
		engage(car, targetKmh);
		return result(Action.RESUMED);
	}

	/** Stops cruising and withdraws the lease; the target stays saved for resume. */
	public static void deactivate() {
		active = false;
		motorActive = false;
		manualForward = false;
		CruiseMotorClient.cancel();
	}

	/**
	 * Runs once per client tick: drops cruise when the driver brakes, drifts, boosts or leaves, or
	 * when the car hits something at the impact cancel speed; lets a held forward key override the
	 * motor, and otherwise keeps the lease on the target.
	 */
	public static void tick(Minecraft client) {
		LocalPlayer player = client.player;
		AutomobileEntity car = player != null && player.getVehicle() instanceof AutomobileEntity vehicle ? vehicle : null;
		if (car == null || !car.isDriving(player) || context.differs(car, car.level(), player)) {
			if (active) deactivate();
			// A saved target belongs to one car; leaving it forgets the target.
			if (car == null || context.differs(car, car.level(), player)) {
				context.clear();
				targetKmh = Float.NaN;
			}
			return;
		}
		if (!active) return;
		// && binds tighter than ||, so a collision cancels only at or above
		// impactCancelMinSpeedKmh, while every other condition cancels at any speed.
		if (!isEnabled() || !car.engineRunning() || MomentumBrakeState.rawBrakeHeld || MomentumDriftState.driftKeyHeld
				|| car.input.braking || car.rawBrakePedalHeld() || car.input.holdingDrift || car.burningOut()
				|| car.getBoostTimer() > 0
				|| car.horizontalCollision && speedKmh(car) >= MomentumConfig.gameplay().cruise.impactCancelMinSpeedKmh) {
			deactivate();
			return;
		}
		Platform.Controller pad = Platform.get().controller();
		boolean forward = client.options.keyUp.isDown() || pad.inControllerMode() && pad.accelerating();
		if (forward) {
			// The driver's own throttle takes over; the server keeps its accelerating input.
			if (!manualForward) CruiseMotorClient.manualForward();
			manualForward = true;
			motorActive = false;
			return;
		}
		manualForward = false;
		// motorActive follows whether the lease was granted this tick, and drives() reads it.
		motorActive = CruiseMotorClient.update(car, targetKmh);
	}

	private static void engage(AutomobileEntity car, float speedKmh) {
		context.bind(car, car.level(), Minecraft.getInstance().player);
		// The target is rounded to whole km/h and then clamped; 57.6 km/h becomes 58.
		targetKmh = clamp(Math.round(speedKmh));
		active = true;
		motorActive = false;
		manualForward = false;
	}

	private static boolean matches(AutomobileEntity car) {
		Minecraft client = Minecraft.getInstance();
		return car != null && client.player != null && context.matches(car, car.level(), client.player);
	}

	private static float speedKmh(AutomobileEntity car) {
		return car.getHSpeed() * 72F;
	}

	private static float minimum() {
		return MomentumConfig.gameplay().cruise.minActivationKmh;
	}

	private static float clamp(float kmh) {
		MomentumConfig.Cruise cruise = MomentumConfig.gameplay().cruise;
		// The upper bound never falls below the minimum: with min 10 and max 5, every target
		// becomes 10.
		return Math.clamp(kmh, cruise.minActivationKmh, Math.max(cruise.minActivationKmh, cruise.maxTargetKmh));
	}

	private static Result result(Action action) {
		return new Result(action, targetKmh, minimum());
	}
}
