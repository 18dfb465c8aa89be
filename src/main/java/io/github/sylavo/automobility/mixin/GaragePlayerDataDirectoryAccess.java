/*
 * Mixin accessor that returns the directory where PlayerDataStorage keeps its per-player save
 * files.
 */
package io.github.sylavo.automobility.mixin;

import java.io.File;

import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerDataStorage.class)
public interface GaragePlayerDataDirectoryAccess {
	@Accessor("playerDir")
	File automobility$playerDirectory();
}
