// Stand-in for Minecraft's ClientboundFinishConfigurationPacket: every configuration task is done.
package net.minecraft.network.protocol.configuration;

import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.protocol.Packet;

public record ClientboundFinishConfigurationPacket() implements Packet<ClientConfigurationPacketListenerImpl> {
	@Override
	public void handle(ClientConfigurationPacketListenerImpl listener) {
		listener.handleConfigurationFinished(this);
	}
}
