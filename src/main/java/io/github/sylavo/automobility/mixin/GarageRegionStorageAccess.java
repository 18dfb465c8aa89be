/*
 * Mixin accessor that exposes the SimpleRegionStorage behind an EntityStorage, giving direct
 * access to the region storage holding a level's saved entities.
 */
package io.github.sylavo.automobility.mixin;

import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityStorage.class)
public interface GarageRegionStorageAccess {
	@Accessor("simpleRegionStorage")
	SimpleRegionStorage automobility$garageStorage();
}
