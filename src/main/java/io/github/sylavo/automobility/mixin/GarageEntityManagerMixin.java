/*
 * Keeps chunks whose entity load failed out of the entity section manager's save work. The set of
 * chunks to save is passed through GarageFailedOrigins.filter together with the manager's
 * permanent storage. During the save-all flush, each failed chunk position makes the per-chunk
 * step return true at once.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.entity.GarageFailedOrigins;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PersistentEntitySectionManager.class)
public abstract class GarageEntityManagerMixin<T extends EntityAccess> {
    @Shadow @Final private EntityPersistentStorage<T> permanentStorage;

    @Inject(method = "getAllChunksToSave", at = @At("RETURN"), cancellable = true)
    private void automobility$garageBoundedFailedSaves(
            CallbackInfoReturnable<LongSet> info
    ) {
        // Replaces the vanilla set with the filtered one. The same storage object is the key
        // GarageFailedOrigins uses to track failures.
        info.setReturnValue(GarageFailedOrigins.filter(
                permanentStorage,
                info.getReturnValue()
        ));
    }

    @Inject(method = "lambda$saveAll$0", at = @At("HEAD"), cancellable = true)
    private void automobility$garageFailureDuringFlush(
            long chunkPos,
            CallbackInfoReturnable<Boolean> info
    ) {
        // Returns true without running the lambda's vanilla body for a chunk recorded as failed.
        if (GarageFailedOrigins.failed(permanentStorage, chunkPos)) {
            info.setReturnValue(true);
        }
    }
}
