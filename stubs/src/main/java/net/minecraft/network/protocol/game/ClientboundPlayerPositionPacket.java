// Stand-in for Minecraft's ClientboundPlayerPositionPacket: the server moved the client's own player.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's packet also carries a teleport id and relative flags.
 */
public record ClientboundPlayerPositionPacket(Vec3 position, float yRot, float xRot) implements Packet<ClientPacketListener> {
	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleMovePlayer(this);
	}
}
