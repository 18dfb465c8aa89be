// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: entities the client no longer tracks.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(List<Integer> entityIds) implements Packet<ClientPacketListener> {
	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleRemoveEntities(this);
	}
}
