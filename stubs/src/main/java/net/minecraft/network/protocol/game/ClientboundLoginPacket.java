// Stand-in for Minecraft's ClientboundLoginPacket: the server placed the player, play starts.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ClientboundLoginPacket(int playerId, UUID uuid, String name, ResourceKey<Level> dimension) implements Packet<ClientPacketListener> {
	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleLogin(this);
	}
}
