/*
 * Refuses seat switches handled by another mod's networking class when
 * ServerPhysicsSessions.canDrive rejects the player. The player is warned and the handler returns
 * false. @Pseudo lets the mixin apply to a target class that may not exist at build time.
 */
package io.github.obredor.momentum.mixin;

import io.github.obredor.momentum.network.ServerPhysicsSessions;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.sshakusora.riautomobility.network.SeatSwitchNetworking", remap = false)
public abstract class RiaSeatSessionMixin {

    @Inject(
            method = "handle(Lnet/minecraft/server/level/ServerPlayer;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void momentum$requireCompatibleSeatSwitch(
            ServerPlayer player,
            CallbackInfoReturnable<Boolean> cir) {
        // Allowed players fall through, and the original handler runs normally.
        if (ServerPhysicsSessions.canDrive(player)) return;

        ServerPhysicsSessions.warn(player);
        cir.setReturnValue(false);
    }
}
