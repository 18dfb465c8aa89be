// Stand-in for Minecraft's PersistentEntitySectionManager: a level's entities by chunk, loaded from and saved to its storage.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class PersistentEntitySectionManager<T extends EntityAccess> implements AutoCloseable {
    private final LevelCallback<T> callbacks;
    private final EntityPersistentStorage<T> permanentStorage;
    private final Map<UUID, T> entities = new LinkedHashMap<>();
    private final Long2ObjectOpenHashMap<ChunkLoadStatus> chunkLoadStatuses = new Long2ObjectOpenHashMap<>();

    /**
     * entityClass is ignored here, while Minecraft passes it on to the section storage that groups
     * entities by section.
     */
    public PersistentEntitySectionManager(Class<T> entityClass, LevelCallback<T> callbacks, EntityPersistentStorage<T> permanentStorage) {
        this.callbacks = callbacks;
        this.permanentStorage = permanentStorage;
    }

    /** Stores every loaded chunk's entities; a chunk reporting false is retried after a flush. */
    public void saveAll() {
        LongSet chunks = getAllChunksToSave();
        while (!chunks.isEmpty()) {
            permanentStorage.flush(false);
            chunks.removeIf((long chunk) -> storeChunkSections(chunk));
        }
        permanentStorage.flush(true);
    }

    /** Chunks whose entities were loaded, and chunks any saved entity stands in. */
    private LongSet getAllChunksToSave() {
        LongSet chunks = new LongOpenHashSet();
        for (var e : chunkLoadStatuses.long2ObjectEntrySet()) if (e.getValue() == ChunkLoadStatus.LOADED) chunks.add(e.getLongKey());
        for (T entity : entities.values()) if (entity.shouldBeSaved()) chunks.add(chunkOf(entity));
        return chunks;
    }

    /**
     * Always returns true and skips any chunk that is not LOADED, so saveAll's loop stores each
     * chunk once; Minecraft returns false for a pending chunk, and saveAll processes the loads and
     * retries it.
     */
    private boolean storeChunkSections(long chunk) {
        if (chunkLoadStatuses.get(chunk) != ChunkLoadStatus.LOADED) return true;
        List<T> saved = new ArrayList<>();
        for (T entity : entities.values()) if (chunkOf(entity) == chunk && entity.shouldBeSaved()) saved.add(entity);
        permanentStorage.storeEntities(new ChunkEntities<>(ChunkPos.unpack(chunk), saved));
        return true;
    }

    private static long chunkOf(EntityAccess entity) {
        return ChunkPos.pack(entity.blockPosition().getX() >> 4, entity.blockPosition().getZ() >> 4);
    }

    /** Loads the chunk's stored entities once; a chunk whose read fails stays pending and is never saved. */
    public void ensureChunkLoaded(long chunk) {
        if (chunkLoadStatuses.containsKey(chunk)) return;
        chunkLoadStatuses.put(chunk, ChunkLoadStatus.PENDING);
        ChunkEntities<T> loaded;
        try {
            // Loads synchronously with join, where Minecraft queues the loaded entities and adds
            // them later, when pending loads are processed.
            loaded = permanentStorage.loadEntities(ChunkPos.unpack(chunk)).join();
        } catch (RuntimeException e) {
            System.err.println("Failed to read chunk " + ChunkPos.unpack(chunk) + ": " + (e.getCause() == null ? e : e.getCause()));
            return;
        }
        loaded.getEntities().forEach(this::addNewEntity);
        chunkLoadStatuses.put(chunk, ChunkLoadStatus.LOADED);
    }

    public boolean areEntitiesLoaded(long chunk) { return chunkLoadStatuses.get(chunk) == ChunkLoadStatus.LOADED; }

    public boolean addNewEntity(T entity) {
        if (entity instanceof Entity e && e.isRemoved()) return false;
        if (entities.containsKey(entity.getUUID())) {
            System.err.println("UUID of added entity already exists: " + entity);
            return false;
        }
        entities.put(entity.getUUID(), entity);
        entity.setLevelCallback(reason -> {
            if (entities.remove(entity.getUUID(), entity)) {
                callbacks.onTrackingEnd(entity);
                if (reason.shouldDestroy()) callbacks.onDestroyed(entity);
            }
        });
        callbacks.onTrackingStart(entity);
        return true;
    }

    /** Saves everything, unloads the entities and closes the storage. */
    @Override public void close() throws IOException {
        saveAll();
        for (T entity : List.copyOf(entities.values())) entity.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        permanentStorage.close();
    }

    enum ChunkLoadStatus { PENDING, LOADED }
}
