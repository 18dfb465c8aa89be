/*
 * Lets the garage transfer runtime veto a server player's inventory menu setup by cancelling
 * initInventoryMenu when admitPlayerInventory returns false.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.entity.GarageTransferRuntime;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
@SuppressWarnings("target")
public abstract class GaragePlayerInventoryAdmissionMixin {
	@Inject(method = "initInventoryMenu", at = @At("HEAD"), cancellable = true)
	private void automobility$admitInventory(CallbackInfo ci) {
		// Cancelling at HEAD means none of the vanilla method body runs for that call.
		if (!GarageTransferRuntime.admitPlayerInventory((ServerPlayer) (Object) this)) {
			ci.cancel();
		}
	}
}
