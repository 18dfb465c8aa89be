// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension, with its chunk cache and entities.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
	private final ClientChunkCache chunkSource;

	public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, TickRateManager tickRateManager) {
		super(dimension, registryAccess, true, tickRateManager);
		this.chunkSource = new ClientChunkCache(this);
	}

	public ClientChunkCache getChunkSource() { return chunkSource; }

	/** Called for each block change; the renderer would rebuild the section here. */
	@Override
	public void setBlocksDirty(BlockPos pos, BlockState old, BlockState current) {}

	public void onChunkLoaded(ChunkPos pos) {}

	/**
	 * Does nothing here, while Minecraft's clears the chunk's block entities.
	 */
	public void unload(LevelChunk chunk) {}

	public void addEntity(Entity entity) { trackEntity(entity); }

	public void removeEntity(int id) {
		Entity entity = getEntity(id);
		if (entity != null) untrackEntity(entity);
	}

	public Iterable<Entity> entitiesForRendering() { return entities(); }

	public boolean isTickingEntity(Entity entity) {
		return getEntity(entity.getId()) == entity && chunkSource.hasChunk((int) Math.floor(entity.getX()) >> 4, (int) Math.floor(entity.getZ()) >> 4);
	}

	/** One client tick: time moves on and every ticking entity not riding ticks, then its passengers. */
	public void tick() {
		gameTime++;
		dayTime++;
		for (Entity entity : entities()) {
			if (!entity.isRemoved() && !entity.isPassenger() && isTickingEntity(entity)) tickWithPassengers(entity);
		}
	}

	private void tickWithPassengers(Entity entity) {
		entity.tick();
		for (Entity passenger : entity.getPassengers()) {
			if (!passenger.isRemoved() && passenger.getVehicle() == entity) {
				passenger.rideTick();
				for (Entity inner : passenger.getPassengers()) tickWithPassengers(inner);
			}
		}
	}
}
