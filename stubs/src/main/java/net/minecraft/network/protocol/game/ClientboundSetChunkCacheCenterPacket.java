// Stand-in for Minecraft's ClientboundSetChunkCacheCenterPacket: the player's chunk changed; the client loads the chunks around it.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetChunkCacheCenterPacket(int x, int z) implements Packet<ClientPacketListener> {
	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleSetChunkCacheCenter(this);
	}
}
