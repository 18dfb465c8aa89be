/*
 * Exposes the private connection field of the server's common packet listener, so handshake and
 * garage checks can key on the Connection instance.
 */
package io.github.sylavo.automobility.fabric.mixin;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerCommonPacketListenerImpl.class)
public interface ServerContentConnectionAccess {
    @Accessor("connection")
    Connection automobility$getContentConnection();
}
