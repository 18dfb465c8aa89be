/*
 * Makes the server ignore a player's incoming packets while the garage transfer runtime reports
 * that player as pending.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.entity.GarageTransferRuntime;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerGamePacketListenerImpl.class)
@SuppressWarnings("target")
public abstract class GaragePendingPlayerPacketMixin {
	@Shadow
	public ServerPlayer player;

	@Inject(method = "shouldHandleMessage", at = @At("HEAD"), cancellable = true)
	private void automobility$pendingInventory(Packet<?> packet, CallbackInfoReturnable<Boolean> cir) {
		// Keep-alive replies always pass, because the server needs them to keep the connection
		// open. Any other packet is refused only while actorPending is true for this player's UUID
		// on the player's server.
		if (packet instanceof ServerboundKeepAlivePacket
				|| !GarageTransferRuntime.actorPending(player.level().getServer(), player.getUUID())) {
			return;
		}
		cir.setReturnValue(false);
	}
}
