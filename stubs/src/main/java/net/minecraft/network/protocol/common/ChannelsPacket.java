// Stand-in for the channel registration a modded peer sends: the payload channels it can receive, by phase.
package net.minecraft.network.protocol.common;

import java.util.Set;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

public record ChannelsPacket(Set<Identifier> configuration, Set<Identifier> play) implements Packet<PacketListener> {
	@Override
	public void handle(PacketListener listener) {
		if (listener instanceof ServerCommonPacketListenerImpl server) server.handleChannels(this);
		else ((ClientCommonPacketListenerImpl) listener).handleChannels(this);
	}
}
