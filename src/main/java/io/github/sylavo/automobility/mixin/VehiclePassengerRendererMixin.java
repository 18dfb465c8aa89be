/*
 * Replaces the body rotation that the living-entity renderer computes for a player riding an
 * AutomobileEntity, using a yaw from VehicleRiderBodyPose whenever that pose applies to the mount.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.client.vehicle.VehicleRiderBodyPose;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
@SuppressWarnings("target")
public class VehiclePassengerRendererMixin {
	@Inject(
			method = "solveBodyRot(Lnet/minecraft/world/entity/LivingEntity;FF)F",
			at = @At("RETURN"),
			cancellable = true
	)
	private static void automobility$alignVehiclePassengerBody(
			LivingEntity passenger, float headYaw, float tickDelta, CallbackInfoReturnable<Float> cir
	) {
		// Non-players, and players not riding an automobile, keep the vanilla result unchanged.
		if (!(passenger instanceof Player) || !(passenger.getVehicle() instanceof AutomobileEntity auto)) {
			return;
		}
		Entity mount = passenger.getVehicle();
		if (VehicleRiderBodyPose.appliesTo(mount)) {
			// The vehicle's yaw is interpolated with this frame's tickDelta. The vanilla result is
			// passed along as an input rather than discarded.
			cir.setReturnValue(VehicleRiderBodyPose.bodyYawForVehicle(
					true, auto.getAutomobileYaw(tickDelta), cir.getReturnValue()));
		}
	}
}
