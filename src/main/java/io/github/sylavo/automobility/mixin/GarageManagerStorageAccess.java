/*
 * Mixin accessor that exposes the private permanent entity storage of a
 * PersistentEntitySectionManager, so mod code can reach the backend a level uses to persist its
 * entities.
 */
package io.github.sylavo.automobility.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PersistentEntitySectionManager.class)
public interface GarageManagerStorageAccess {
	@Accessor("permanentStorage")
	EntityPersistentStorage<Entity> automobility$garageStorage();
}
