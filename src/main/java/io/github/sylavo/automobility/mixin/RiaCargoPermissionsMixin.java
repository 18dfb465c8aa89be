/*
 * Applies the vehicle's use permissions to an external lorry cargo container, when that class is
 * present. Its stillValid and createMenu both call automobility$mayUseCargo first and fail for any
 * player who is refused. The check also requires this container to be the one its owner vehicle
 * currently reports as underlying, so a container the vehicle no longer holds stops working.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.automobile.access.VehicleInventoryAccess;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.util.duck.VehicleCargoAccess;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.sshakusora.riautomobility.content.LorryCargoContainer", remap = false)
public abstract class RiaCargoPermissionsMixin implements VehicleCargoAccess {
	@Shadow
	@Final
	private AutomobileEntity owner;

	@Override
	public boolean automobility$mayUseCargo(Player player) {
		// Both conditions must hold. mayUse is evaluated first, so the identity comparison runs
		// only for permitted players.
		return VehicleInventoryAccess.mayUse(owner, player) && owner.underlyingContainer() == this;
	}

	@Inject(method = "stillValid", at = @At("HEAD"), cancellable = true)
	private void automobility$denyCargo(Player player, CallbackInfoReturnable<Boolean> cir) {
		if (!automobility$mayUseCargo(player)) {
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "createMenu", at = @At("HEAD"), cancellable = true)
	private void automobility$denyMenu(int id, Inventory inventory, Player player, CallbackInfoReturnable<AbstractContainerMenu> cir) {
		if (!automobility$mayUseCargo(player)) {
			cir.setReturnValue(null);
		}
	}
}
