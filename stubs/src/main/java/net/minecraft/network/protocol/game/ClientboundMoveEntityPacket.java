// Stand-in for Minecraft's ClientboundMoveEntityPacket: moves an entity by a small offset (see VecDeltaCodec), turns it and tells whether it is on the ground.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientboundMoveEntityPacket implements Packet<ClientPacketListener> {
	private final int entityId;
	private final short xa, ya, za;
	/**
	 * Kept as exact floats; Minecraft packs each angle into a byte and returns the unpacked value.
	 */
	private final float yRot, xRot;
	private final boolean hasPos, hasRot, onGround;

	public ClientboundMoveEntityPacket(int entityId, short xa, short ya, short za, float yRot, float xRot, boolean hasPos, boolean hasRot, boolean onGround) {
		this.entityId = entityId;
		this.xa = xa;
		this.ya = ya;
		this.za = za;
		this.yRot = yRot;
		this.xRot = xRot;
		this.hasPos = hasPos;
		this.hasRot = hasRot;
		this.onGround = onGround;
	}

	public Entity getEntity(Level level) { return level.getEntity(entityId); }
	public short getXa() { return xa; }
	public short getYa() { return ya; }
	public short getZa() { return za; }
	public float getYRot() { return yRot; }
	public float getXRot() { return xRot; }
	public boolean hasPosition() { return hasPos; }
	public boolean hasRotation() { return hasRot; }
	public boolean isOnGround() { return onGround; }

	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleMoveEntity(this);
	}
}
