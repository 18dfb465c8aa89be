/*
 * Exposes the server level's private entityManager field through an accessor that other code
 * reaches by casting the level to this interface.
 */
package io.github.sylavo.automobility.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface GarageLevelStorageAccess {
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> automobility$garageStorage();
}
