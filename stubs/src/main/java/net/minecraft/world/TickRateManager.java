// Stand-in for Minecraft's TickRateManager: whether the game and an entity tick (nothing here freezes them).
package net.minecraft.world;

import net.minecraft.world.entity.Entity;

public class TickRateManager {
    public boolean runsNormally() { return true; }
    public boolean isEntityFrozen(Entity entity) { return false; }
}
