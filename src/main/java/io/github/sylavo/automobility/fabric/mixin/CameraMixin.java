/*
 * Adjusts the client camera while the local player rides an AutomobileEntity. One hook replaces
 * the third-person zoom distance with the player's configured vehicle distance, and another widens
 * the field of view according to the vehicle's boost speed.
 */
package io.github.sylavo.automobility.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.sylavo.automobility.client.vehicle.VehicleCameraDistance;
import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = Camera.class, priority = 1000)
public abstract class CameraMixin {
    @Shadow private Minecraft minecraft;
    @Shadow public abstract Entity entity();

    /**
     * With require and allow both set to 1, the mixin fails to apply unless exactly one getMaxZoom
     * call is matched in alignWithEntity.
     */
    @ModifyArg(
            method = "alignWithEntity(F)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"),
            index = 0,
            require = 1,
            allow = 1
    )
    private float automobility$vehicleCameraDistance(float vanillaRequested) {
        var viewed = this.entity();
        // Only the local player's own view is changed; spectating another entity or riding
        // anything else keeps the vanilla distance.
        if (viewed == null || viewed != this.minecraft.player || !(viewed.getVehicle() instanceof AutomobileEntity)) {
            return vanillaRequested;
        }

        return VehicleCameraDistance.requested(
                vanillaRequested,
                VehicleClientControls.preferences().cameraDistanceBlocks()
        );
    }

    @ModifyReturnValue(
            method = "calculateFov",
            at = @At("RETURN"),
            require = 1
    )
    private float automobility$applyBoostFovEffect(float original, float tickDelta) {
        var player = this.minecraft.player;
        if (player == null || !(player.getVehicle() instanceof AutomobileEntity auto)) {
            return original;
        }
        // Clamping to zero keeps sqrt from giving NaN on a negative boost. For example, a boost of
        // 0.25 gives a sqrt of 0.5, and 0.5 times 18 is 9, so at an FOV effect scale of 1.0 the
        // view widens by 9.
        float boostFov = (float)(Math.sqrt(Math.max(0.0f, auto.getBoostSpeed(tickDelta))) * 18.0 *
                this.minecraft.options.fovEffectScale().get());
        return original + boostFov;
    }
}
