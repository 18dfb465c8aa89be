/*
 * Stops shift-click transfers in a chest menu whose container is vehicle cargo the player may not
 * use. Before the vanilla quickMoveStack runs, it sets the return value.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.util.duck.VehicleCargoAccess;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChestMenu.class)
public abstract class ChestMenuPermissionsMixin {
    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void automobility$denyVehicleQuickMove(
            Player player, int index, CallbackInfoReturnable<ItemStack> info
    ) {
        Object container = ((ChestMenu) (Object) this).getContainer();
        if (container instanceof VehicleCargoAccess access
                && !access.automobility$mayUseCargo(player)) {
            // Setting a return value on this cancellable head injection skips the vanilla body, so
            // no stack is moved.
            info.setReturnValue(ItemStack.EMPTY);
        }
    }
}
