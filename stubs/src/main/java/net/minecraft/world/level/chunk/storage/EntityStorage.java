// Stand-in for Minecraft's EntityStorage: reads and writes a level's entity chunks through region storage.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class EntityStorage implements EntityPersistentStorage<Entity> {
    private final ServerLevel level;
    private final SimpleRegionStorage simpleRegionStorage;

    public EntityStorage(SimpleRegionStorage simpleRegionStorage, ServerLevel level) {
        this.simpleRegionStorage = simpleRegionStorage;
        this.level = level;
    }

    /** Reads the chunk's "Entities" list; passengers are loaded onto their vehicles and listed after them. */
    @Override public CompletableFuture<ChunkEntities<Entity>> loadEntities(ChunkPos pos) {
        // No data upgrade or Position check here; Minecraft updates old data and checks the stored
        // Position against pos before loading.
        return simpleRegionStorage.read(pos).thenApply(data -> {
            if (data.isEmpty()) return new ChunkEntities<>(pos, List.of());
            CompoundTag tag = data.get();
            ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag);
            List<Entity> entities = new ArrayList<>();
            for (ValueInput child : input.childrenListOrEmpty("Entities")) {
                Entity entity = EntityType.loadEntityRecursive(child, level, EntitySpawnReason.LOAD, java.util.function.Function.identity());
                if (entity != null && !entity.isRemoved()) entity.getSelfAndPassengers().forEach(entities::add);
            }
            return new ChunkEntities<>(pos, entities);
        });
    }

    @Override public void storeEntities(ChunkEntities<Entity> entities) {
        ChunkPos pos = entities.getPos();
        if (entities.isEmpty()) {
            simpleRegionStorage.write(pos, null).join();
            return;
        }
        // No data version is written here, unlike Minecraft.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        output.putIntArray("Position", new int[] {pos.x(), pos.z()});
        ValueOutput.ValueOutputList list = output.childrenList("Entities");
        for (Entity entity : entities.getEntities().toList()) {
            if (!entity.save(list.addChild())) list.discardLast();
        }
        // Waits for the write, so an I/O failure throws here; Minecraft does not wait and logs
        // failures.
        simpleRegionStorage.write(pos, output.buildResult()).join();
    }

    @Override public void flush(boolean synchronize) { simpleRegionStorage.synchronize(synchronize).join(); }
    @Override public void close() { simpleRegionStorage.close(); }
}
