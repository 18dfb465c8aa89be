/*
 * Attaches one terrain revision tracker to each client level and reports chunk-level changes to
 * it. Block changes and chunk loads go to changed; unloads go to unloaded. The tracker is exposed
 * through AutomobileTerrainRevisions.Source, so other hooks such as the chunk cache mixin can
 * reach it.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.entity.AutomobileTerrainRevisions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientLevelTerrainMixin implements AutomobileTerrainRevisions.Source {
    /**
     * Created with the level and final, so automobility$terrainRevisions from this mixin never
     * returns null.
     */
    @Unique private final AutomobileTerrainRevisions automobility$terrainRevisions =
            new AutomobileTerrainRevisions();

    @Override
    public AutomobileTerrainRevisions automobility$terrainRevisions() {
        return automobility$terrainRevisions;
    }

    @Inject(method = "setBlocksDirty", at = @At("TAIL"))
    private void automobility$terrainBlockChanged(
            BlockPos position,
            BlockState previous,
            BlockState current,
            CallbackInfo ignoredInfo
    ) {
        // Identity comparison: only a different state object is reported. The shift floors to
        // chunk coordinates, for example block z -17 becomes chunk -2.
        if (previous != current) {
            automobility$terrainRevisions.changed(
                    position.getX() >> 4,
                    position.getZ() >> 4
            );
        }
    }

    @Inject(method = "onChunkLoaded", at = @At("TAIL"))
    private void automobility$terrainChunkLoaded(
            ChunkPos chunk,
            CallbackInfo ignoredInfo
    ) {
        automobility$terrainRevisions.changed(chunk.x(), chunk.z());
    }

    @Inject(method = "unload", at = @At("TAIL"))
    private void automobility$terrainChunkUnloaded(
            LevelChunk chunk,
            CallbackInfo ignoredInfo
    ) {
        ChunkPos pos = chunk.getPos();
        // Unloads use a separate call from changes, so the tracker can treat a chunk that is gone
        // differently from one that was modified.
        automobility$terrainRevisions.unloaded(pos.x(), pos.z());
    }
}
