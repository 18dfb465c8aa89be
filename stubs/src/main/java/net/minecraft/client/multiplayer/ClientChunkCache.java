// Stand-in for Minecraft's ClientChunkCache: the chunks within the view radius of the view centre; tells the level of loads and unloads.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
	private final ClientLevel level;
	private final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
	private int centerX, centerZ, radius = 8;

	/** Starts with no chunks: the first view centre loads them. */
	public ClientChunkCache(ClientLevel level) { this.level = level; }

	public ClientLevel getLevel() { return level; }

	/**
	 * Returns null for a missing chunk even when load is true, where Minecraft returns an empty
	 * chunk; status is ignored.
	 */
	public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
		return chunks.get(ChunkPos.pack(x, z));
	}

	public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.pack(x, z)); }

	public int getLoadedChunksCount() { return chunks.size(); }

	public void updateViewCenter(int x, int z) {
		centerX = x;
		centerZ = z;
		refresh();
	}

	public void updateViewRadius(int radius) {
		this.radius = Math.max(2, radius);
		refresh();
	}

	private void refresh() {
		var it = chunks.values().iterator();
		while (it.hasNext()) {
			LevelChunk chunk = it.next();
			if (!inRange(chunk.getPos().x(), chunk.getPos().z())) {
				it.remove();
				level.unload(chunk);
			}
		}
		for (int x = centerX - radius; x <= centerX + radius; x++) {
			for (int z = centerZ - radius; z <= centerZ + radius; z++) {
				if (hasChunk(x, z)) continue;
				ChunkPos pos = new ChunkPos(x, z);
				// Creates blank chunks, while Minecraft's come from the server's chunk packets.
				chunks.put(pos.pack(), new LevelChunk(level, pos));
				level.onChunkLoaded(pos);
			}
		}
	}

	private boolean inRange(int x, int z) { return Math.abs(x - centerX) <= radius && Math.abs(z - centerZ) <= radius; }
}
