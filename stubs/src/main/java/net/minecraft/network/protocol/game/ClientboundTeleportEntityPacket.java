// Stand-in for Minecraft's ClientboundTeleportEntityPacket: moves an entity to an absolute position.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's packet also carries rotation, movement, relative flags and ground state.
 */
public record ClientboundTeleportEntityPacket(int id, Vec3 position) implements Packet<ClientPacketListener> {
	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleTeleportEntity(this);
	}
}
