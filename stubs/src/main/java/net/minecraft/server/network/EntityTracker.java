// Stand-in for ChunkMap's entity tracking: which players see which entities, and the packets that keep their copies current.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityTracker {
	/** Entities are never tracked farther than this (a view distance of 10 chunks). */
	public static final double VIEW_RANGE = 160.0D;
	/** A full position sync is sent at least this often while an entity moves. */
	private static final int SYNC_INTERVAL = 400;
	private final MinecraftServer server;
	private final Map<Entity, Tracked> entities = new IdentityHashMap<>();

	public EntityTracker(MinecraftServer server) {
		this.server = server;
	}

	/** Once per server tick, after the levels ticked: sends each entity's changes, then starts and stops tracking. */
	public void tick() {
		List<ServerGamePacketListenerImpl> listeners = new ArrayList<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.connection != null && player.connection.isAcceptingMessages()) listeners.add(player.connection);
		}
		Set<Entity> present = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				if (entity.isRemoved()) continue;
				present.add(entity);
				Tracked tracked = entities.computeIfAbsent(entity, Tracked::new);
				tracked.sendChanges();
				for (ServerGamePacketListenerImpl listener : listeners) tracked.update(listener, sees(listener.player, entity));
			}
		}
		for (Iterator<Tracked> it = entities.values().iterator(); it.hasNext(); ) {
			Tracked tracked = it.next();
			if (present.contains(tracked.entity)) continue;
			for (ServerGamePacketListenerImpl listener : List.copyOf(tracked.seenBy)) tracked.update(listener, false);
			it.remove();
		}
		for (ServerGamePacketListenerImpl listener : listeners) listener.syncOwnPosition();
	}

	/** Within the entity type's tracking range (in chunks), horizontally. */
	private static boolean sees(ServerPlayer player, Entity entity) {
		// Only distance decides here; Minecraft also widens the range to that of the riders,
		// scales it by the server's broadcast-range setting, and requires both the entity's
		// broadcastToPlayer and that the player tracks its chunk.
		if (player == entity || player.isRemoved() || player.level() != entity.level()) return false;
		double range = Math.min(entity.getType().clientTrackingRange() * 16.0D, VIEW_RANGE);
		double dx = entity.getX() - player.getX(), dz = entity.getZ() - player.getZ();
		return dx * dx + dz * dz <= range * range;
	}

	/** A closed connection: its player stops tracking everything, no packets sent. */
	public void remove(ServerGamePacketListenerImpl listener) {
		for (Tracked tracked : entities.values()) {
			if (tracked.seenBy.remove(listener)) EntityTrackingEvents.STOP_TRACKING.invoker().onStopTracking(tracked.entity, listener.player);
		}
	}

	boolean isTracking(ServerGamePacketListenerImpl listener, Entity entity) {
		Tracked tracked = entities.get(entity);
		return tracked != null && tracked.seenBy.contains(listener);
	}

	private static final class Tracked {
		final Entity entity;
		final Set<ServerGamePacketListenerImpl> seenBy = Collections.newSetFromMap(new IdentityHashMap<>());
		final VecDeltaCodec codec = new VecDeltaCodec();
		float yRot, xRot;
		List<Entity> passengers;
		int sinceSync;
		/** As the clients last heard it (a client adds an entity off the ground). */
		boolean onGround;

		Tracked(Entity entity) {
			this.entity = entity;
			codec.setBase(entity.position());
			yRot = entity.getYRot();
			xRot = entity.getXRot();
			passengers = entity.getPassengers();
		}

		void update(ServerGamePacketListenerImpl listener, boolean sees) {
			if (sees && seenBy.add(listener)) {
				listener.send(new ClientboundAddEntityPacket(entity));
				if (entity.onGround()) listener.send(new ClientboundMoveEntityPacket(entity.getId(), (short) 0, (short) 0, (short) 0, yRot, xRot, false, false, true));
				if (entity.isVehicle()) listener.send(new ClientboundSetPassengersPacket(entity));
				if (entity.isPassenger() && listener.isTracking(entity.getVehicle())) listener.send(new ClientboundSetPassengersPacket(entity.getVehicle()));
				EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, listener.player);
			} else if (!sees && seenBy.remove(listener)) {
				listener.send(new ClientboundRemoveEntitiesPacket(List.of(entity.getId())));
				EntityTrackingEvents.STOP_TRACKING.invoker().onStopTracking(entity, listener.player);
			}
		}

		/** Movement as a small relative move or, when too far or due, a full sync; then changed synched data and riders. */
		void sendChanges() {
			// Runs every tick for every entity; Minecraft's ServerEntity sends movement only every
			// updateInterval ticks of the entity type, and also sends velocity and head rotation,
			// which this stub never does.
			Vec3 position = entity.position();
			long dx = codec.encodeX(position), dy = codec.encodeY(position), dz = codec.encodeZ(position);
			boolean moved = dx != 0L || dy != 0L || dz != 0L;
			boolean turned = entity.getYRot() != yRot || entity.getXRot() != xRot;
			boolean landed = entity.onGround() != onGround;
			sinceSync++;
			if (moved || turned || landed) {
				boolean fits = fits(dx) && fits(dy) && fits(dz);
				if (!fits || sinceSync > SYNC_INTERVAL) {
					broadcast(new ClientboundEntityPositionSyncPacket(entity));
					sinceSync = 0;
				} else {
					broadcast(new ClientboundMoveEntityPacket(entity.getId(), (short) dx, (short) dy, (short) dz, entity.getYRot(), entity.getXRot(), moved, turned, entity.onGround()));
				}
				codec.setBase(position);
				yRot = entity.getYRot();
				xRot = entity.getXRot();
				onGround = entity.onGround();
			}
			List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
			if (dirty != null) broadcast(new ClientboundSetEntityDataPacket(entity.getId(), dirty));
			List<Entity> riders = entity.getPassengers();
			if (!riders.equals(passengers)) {
				passengers = riders;
				broadcast(new ClientboundSetPassengersPacket(entity));
			}
		}

		private static boolean fits(long delta) {
			return delta >= Short.MIN_VALUE && delta <= Short.MAX_VALUE;
		}

		private void broadcast(Packet<?> packet) {
			for (ServerGamePacketListenerImpl listener : seenBy) listener.send(packet);
		}
	}
}
