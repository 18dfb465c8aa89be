package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import net.minecraft.world.entity.Entity;

/** Riders of a car with a body face the car's heading instead of turning their body freely. */
public final class VehicleRiderBodyPose {
	private VehicleRiderBodyPose() {
	}

	public static boolean appliesTo(Entity mount) {
		return mount instanceof AutomobileEntity car && !car.getFrame().isEmpty();
	}

	/** The car's yaw when seated and finite, otherwise the vanilla body yaw. */
	public static float bodyYawForVehicle(boolean seated, float vehicleYaw, float vanillaYaw) {
		return seated && Float.isFinite(vehicleYaw) ? vehicleYaw : vanillaYaw;
	}
}
