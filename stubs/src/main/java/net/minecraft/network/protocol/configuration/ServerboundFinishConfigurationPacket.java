// Stand-in for Minecraft's ServerboundFinishConfigurationPacket: the client is ready to play.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public record ServerboundFinishConfigurationPacket() implements Packet<ServerConfigurationPacketListenerImpl> {
	@Override
	public void handle(ServerConfigurationPacketListenerImpl listener) {
		listener.handleConfigurationFinished(this);
	}
}
