// Stand-in for Minecraft's TickRateManager: whether an entity ticks (nothing here freezes one).
package net.minecraft.world;

import net.minecraft.world.entity.Entity;

/**
 * Nothing is ever frozen here, unlike Minecraft, where a frozen tick rate freezes entities other
 * than players.
 */
public class TickRateManager {
    public boolean isEntityFrozen(Entity entity) { return false; }
}
