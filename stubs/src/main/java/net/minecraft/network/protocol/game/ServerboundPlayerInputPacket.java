// Stand-in for Minecraft's ServerboundPlayerInputPacket: the client's sneak key state; sneaking while riding dismounts.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundPlayerInputPacket(boolean shift) implements Packet<ServerGamePacketListenerImpl> {
	@Override
	public void handle(ServerGamePacketListenerImpl listener) {
		listener.handlePlayerInput(this);
	}
}
