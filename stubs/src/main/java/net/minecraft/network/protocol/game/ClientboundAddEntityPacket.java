// Stand-in for Minecraft's ClientboundAddEntityPacket: a tracked entity appears on the client, with its synched data.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Carries the entity's non-default synched values, which Minecraft sends in a separate entity data
 * packet instead.
 */
public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, Vec3 position, float yRot, float xRot,
		List<SynchedEntityData.DataValue<?>> data) implements Packet<ClientPacketListener> {
	public ClientboundAddEntityPacket(Entity entity) {
		this(entity.getId(), entity.getUUID(), entity.getType(), entity.position(), entity.getYRot(), entity.getXRot(),
				entity.getEntityData().getNonDefaultValues());
	}

	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleAddEntity(this);
	}
}
