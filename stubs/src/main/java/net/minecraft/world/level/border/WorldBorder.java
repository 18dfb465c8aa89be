// Stand-in for Minecraft's WorldBorder: a square limit centred on the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * Fixed size and centre; Minecraft's border can be moved and resized.
     */
    private final double size = 5.9999968E7;

    public double getMinX() { return -size / 2; }
    public double getMaxX() { return size / 2; }
    public double getMinZ() { return -size / 2; }
    public double getMaxZ() { return size / 2; }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()) && isWithinBounds(pos.getX() + 1, pos.getZ() + 1); }
    public boolean isWithinBounds(AABB box) { return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ(); }
}
