/*
 * Watches the client chunk cache's view center and view radius, and tells the level's terrain
 * revision tracker that chunk storage changed whenever either one actually changes. Both hooks
 * share one helper. It reaches the tracker through the level when the level implements
 * AutomobileTerrainRevisions.Source.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.entity.AutomobileTerrainRevisions;

import net.minecraft.client.multiplayer.ClientChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheTerrainMixin {
    /**
     * Integer.MIN_VALUE serves as an unset marker, so the first update after creation counts as a
     * change.
     */
    @Unique private int automobility$viewCenterX = Integer.MIN_VALUE;
    @Unique private int automobility$viewCenterZ = Integer.MIN_VALUE;
    @Unique private int automobility$viewRadius = Integer.MIN_VALUE;

    @Inject(method = "updateViewCenter", at = @At("TAIL"))
    private void automobility$terrainViewCenterChanged(
            int x,
            int z,
            CallbackInfo ignoredInfo
    ) {
        // Repeated calls with the same center are ignored, so the tracker is notified only on a
        // real move.
        if (x != automobility$viewCenterX || z != automobility$viewCenterZ) {
            automobility$viewCenterX = x;
            automobility$viewCenterZ = z;
            automobility$terrainStorageChanged();
        }
    }

    @Inject(method = "updateViewRadius", at = @At("TAIL"))
    private void automobility$terrainViewRadiusChanged(
            int radius,
            CallbackInfo ignoredInfo
    ) {
        // As with the center, an unchanged radius triggers nothing.
        if (radius != automobility$viewRadius) {
            automobility$viewRadius = radius;
            automobility$terrainStorageChanged();
        }
    }

    @Unique
    private void automobility$terrainStorageChanged() {
        ClientChunkCache self = (ClientChunkCache) (Object) this;
        if (self.getLevel()
                instanceof AutomobileTerrainRevisions.Source source) {
            AutomobileTerrainRevisions revisions =
                    source.automobility$terrainRevisions();
            // The level may expose no tracker; in that case nothing is notified.
            if (revisions != null) revisions.storageChanged();
        }
    }
}
