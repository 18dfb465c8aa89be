// Stand-in for Minecraft's ServerboundKeepAlivePacket: the client's answer that keeps the connection alive.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

public record ServerboundKeepAlivePacket(long id) implements Packet<ServerCommonPacketListenerImpl> {
	/**
	 * Empty here; Minecraft's packet calls the listener's handleKeepAlive.
	 */
	@Override
	public void handle(ServerCommonPacketListenerImpl listener) {}
}
