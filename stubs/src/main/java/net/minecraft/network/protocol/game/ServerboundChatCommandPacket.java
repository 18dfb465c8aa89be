// Stand-in for Minecraft's ServerboundChatCommandPacket: a command the player typed, run by the server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListenerImpl> {
	@Override
	public void handle(ServerGamePacketListenerImpl listener) {
		listener.handleChatCommand(this);
	}
}
