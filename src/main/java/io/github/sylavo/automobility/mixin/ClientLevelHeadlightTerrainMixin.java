/*
 * Gives the client level a lazily created headlight terrain tracker and feeds it the chunk
 * coordinates of block changes, chunk loads and chunk unloads. The tracker exists only after
 * automobility$headlightTerrain is first called while HeadlightTerrainCertificate.ENABLED is true;
 * until then each hook does nothing. automobility$headlightChunk returns an already fully loaded
 * chunk without asking the cache to load one.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.client.lighting.HeadlightTerrainCertificate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientLevelHeadlightTerrainMixin implements HeadlightTerrainCertificate.Source {
    @Unique private HeadlightTerrainCertificate.Tracker automobility$headlightTracker;

    @Override
    public HeadlightTerrainCertificate.Tracker automobility$headlightTerrain() {
        // When the feature is disabled, this returns null and creates no tracker, so the hooks
        // below stay inert.
        if (!HeadlightTerrainCertificate.ENABLED) return null;
        if (automobility$headlightTracker == null) {
            automobility$headlightTracker = new HeadlightTerrainCertificate.Tracker();
        }
        return automobility$headlightTracker;
    }

    @Override
    public Object automobility$headlightChunk(int chunkX, int chunkZ) {
        LevelChunk chunk = ((ClientLevel) (Object) this).getChunkSource()
                .getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
        // A chunk that is missing or not yet full comes back null because loading is not
        // requested. The exact-class test also returns null for any subclass of LevelChunk.
        return chunk == null || chunk.getClass() != LevelChunk.class ? null : chunk;
    }

    @Inject(method = "setBlocksDirty", at = @At("TAIL"))
    private void automobility$headlightChanged(
            BlockPos position,
            BlockState previous,
            BlockState current,
            CallbackInfo ignoredInfo
    ) {
        // Only a different state object counts as a change. Shifting by 4 floors to the chunk
        // coordinate, so block x 17 gives chunk 1 and block x -1 gives chunk -1.
        if (automobility$headlightTracker != null && previous != current) {
            automobility$headlightTracker.changed(
                    position.getX() >> 4,
                    position.getZ() >> 4
            );
        }
    }

    @Inject(method = "onChunkLoaded", at = @At("TAIL"))
    private void automobility$headlightLoaded(
            ChunkPos chunk,
            CallbackInfo ignoredInfo
    ) {
        if (automobility$headlightTracker != null) {
            // A newly loaded chunk is reported as changed.
            automobility$headlightTracker.changed(chunk.x(), chunk.z());
        }
    }

    @Inject(method = "unload", at = @At("TAIL"))
    private void automobility$headlightUnloaded(
            LevelChunk chunk,
            CallbackInfo ignoredInfo
    ) {
        if (automobility$headlightTracker != null) {
            // An unloaded chunk is reported through the same changed call as a load.
            ChunkPos pos = chunk.getPos();
            automobility$headlightTracker.changed(pos.x(), pos.z());
        }
    }
}
