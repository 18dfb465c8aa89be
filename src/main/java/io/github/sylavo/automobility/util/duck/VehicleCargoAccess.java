/*
 * Single check deciding whether the given player may use a vehicle's cargo.
 */
package io.github.sylavo.automobility.util.duck;

import net.minecraft.world.entity.player.Player;

public interface VehicleCargoAccess {
    boolean automobility$mayUseCargo(Player player);
}
