// Stand-in for Minecraft's EntityPersistentStorage: loads and stores the entities of a chunk.
package net.minecraft.world.level.entity;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;

public interface EntityPersistentStorage<T> extends AutoCloseable {
    CompletableFuture<ChunkEntities<T>> loadEntities(ChunkPos pos);
    void storeEntities(ChunkEntities<T> entities);
    void flush(boolean synchronize);
    @Override default void close() throws IOException {}
}
