/*
 * Mixin accessor that adds a getter, momentum$getConnection, for the connection field of
 * ServerCommonPacketListenerImpl.
 */
package io.github.obredor.momentum.mixin;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ServerCommonPacketListenerImpl.class, remap = false)
public interface ServerConnectionAccessor {
    @Accessor("connection")
    Connection momentum$getConnection();
}
