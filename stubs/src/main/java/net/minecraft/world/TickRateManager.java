// Stand-in for Minecraft's TickRateManager: the tick rate and whether entities are frozen.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;

public class TickRateManager {
    private float tickrate = 20.0F;
    private boolean frozen;

    public float tickrate() { return tickrate; }
    public void setTickRate(float rate) { tickrate = Math.max(rate, 1.0F); }
    public boolean isFrozen() { return frozen; }
    public void setFrozen(boolean frozen) { this.frozen = frozen; }
    public boolean runsNormally() { return !frozen; }
    public boolean isEntityFrozen(Entity entity) { return frozen && !(entity instanceof net.minecraft.world.entity.player.Player); }
}
