/*
 * Mixin accessor that exposes the PlayerDataStorage a PlayerList uses to load and save player
 * data.
 */
package io.github.sylavo.automobility.mixin;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerList.class)
public interface GaragePlayerListStorageAccess {
	@Accessor("playerIo")
	PlayerDataStorage automobility$playerStorage();
}
