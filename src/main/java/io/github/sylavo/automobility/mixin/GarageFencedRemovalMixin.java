/*
 * Lets GarageTransferRuntime veto the removal of an automobile, and releases the car's garage
 * state once removal has really taken effect.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.entity.GarageTransferRuntime;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class GarageFencedRemovalMixin {
    @Inject(method = "setRemoved", at = @At("HEAD"), cancellable = true)
    private void automobility$garageFencedRemoval(
            Entity.RemovalReason reason,
            CallbackInfo info
    ) {
        // Cancelling at the head leaves the entity in place, so a vetoed removal has no effect.
        if ((Object) this instanceof AutomobileEntity car
                && !GarageTransferRuntime.mayRemove(car, reason)) {
            info.cancel();
        }
    }

    @Inject(method = "setRemoved", at = @At("TAIL"))
    private void automobility$garageReleaseRemovedBinding(
            Entity.RemovalReason reason,
            CallbackInfo info
    ) {
        // The isRemoved check limits unload to removals that actually happened.
        if ((Object) this instanceof AutomobileEntity car && car.isRemoved()) {
            GarageTransferRuntime.unload(car);
        }
    }
}
