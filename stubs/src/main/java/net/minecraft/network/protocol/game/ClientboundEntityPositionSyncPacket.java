// Stand-in for Minecraft's ClientboundEntityPositionSyncPacket: the server's absolute position and rotation of an entity, and whether it is on the ground.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundEntityPositionSyncPacket(int id, Position position, boolean onGround) implements Packet<ClientPacketListener> {
	public ClientboundEntityPositionSyncPacket(Entity entity) {
		this(entity.getId(), new Position(entity.position(), entity.getYRot(), entity.getXRot()), entity.onGround());
	}

	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleEntityPositionSync(this);
	}

	/**
	 * Minecraft's position value also carries the entity's delta movement; this one drops it.
	 */
	public record Position(Vec3 endPosition, float yRot, float xRot) {}
}
