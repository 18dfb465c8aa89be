/*
 * Exposes the private connection field of the client's common packet listener, so per-connection
 * client state can be keyed on the Connection object itself.
 */
package io.github.sylavo.automobility.fabric.mixin;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientCommonPacketListenerImpl.class)
public interface ClientContentConnectionAccess {
    @Accessor("connection")
    Connection automobility$getContentConnection();
}
