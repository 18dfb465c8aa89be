/*
 * Wraps per-chunk entity deserialization in EntityStorage with a GarageWorldAdmission origin
 * scope. The scope is marked complete on success, or records the failure before the error is
 * rethrown. Entities are never stored for a chunk that GarageFailedOrigins marks as failed for
 * this storage. Together with the manager mixin, this keeps a chunk whose load failed from being
 * written back.
 */
package io.github.sylavo.automobility.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import io.github.sylavo.automobility.entity.GarageFailedOrigins;
import io.github.sylavo.automobility.entity.GarageWorldAdmission;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.entity.ChunkEntities;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityStorage.class)
public abstract class GarageEntityStorageMixin {
    @Shadow @Final private ServerLevel level;

    @WrapMethod(method = "lambda$loadEntities$0")
    private ChunkEntities<Entity> automobility$garageOrigin(
            ChunkPos chunk,
            Optional<CompoundTag> data,
            Operation<ChunkEntities<Entity>> operation
    ) {
        // Try-with-resources closes the scope on every path, after complete or failure has been
        // recorded.
        try (GarageWorldAdmission.Origin scope = GarageWorldAdmission.origin(
                this,
                level,
                chunk,
                data
        )) {
            try {
                // complete is reached only when the wrapped call returns normally.
                ChunkEntities<Entity> result = operation.call(chunk, data);
                scope.complete();
                return result;
            } catch (Throwable error) {
                scope.failure(error);
                throw error;
            }
        }
    }

    @Inject(method = "storeEntities", at = @At("HEAD"), cancellable = true)
    private void automobility$garageNeverSaveFailedOrigin(
            ChunkEntities<Entity> entities,
            CallbackInfo info
    ) {
        // The packed chunk position is the same long key that the manager's flush check uses.
        if (GarageFailedOrigins.failed(this, entities.getPos().pack())) {
            // Cancelling skips the write entirely, so the stored entity data for that chunk is
            // left as it was.
            info.cancel();
        }
    }
}
