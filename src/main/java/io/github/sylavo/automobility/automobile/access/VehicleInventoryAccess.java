/*
 * Decides whether a player may open a car's inventory: mayUse reads liveness, level, distance and
 * access state from the two entities and passes them to allowed, which checks plain values only.
 */
package io.github.sylavo.automobility.automobile.access;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public final class VehicleInventoryAccess {
    private VehicleInventoryAccess() {}
    public static boolean mayUse(AutomobileEntity car, Player player) {
        return car != null && player != null && allowed(car.getVehicleAccess(), player.getUUID(), player.isAlive(), car.isAlive(), car.isRemoved(),
                player.level() == car.level(), player.distanceToSqr(car));
    }
    // Both alive, same level, within 8 blocks, and allowed to configure or holding a key.
    static boolean allowed(VehicleAccessState access, UUID player, boolean playerAlive, boolean carAlive,
                           boolean removed, boolean sameLevel, double distanceSquared) {
        // 64 is 8 squared, so a distance of exactly 8 blocks passes; NaN, infinity and negatives
        // fail, and a key holder passes even with sharedConfigure off.
        return access != null && player != null && playerAlive && carAlive && !removed && sameLevel &&
                Double.isFinite(distanceSquared) && distanceSquared >= 0 && distanceSquared <= 64 &&
                (access.mayConfigure(player) || access.hasKey(player));
    }
}
