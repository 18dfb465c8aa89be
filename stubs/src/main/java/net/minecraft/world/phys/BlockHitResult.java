// Stand-in for Minecraft's BlockHitResult: a ray hit on a block (the face is not kept: nothing asks for it).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;

    /**
     * inside is dropped as well, while Minecraft's BlockHitResult keeps it for isInside.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) { this(false, location, pos); }
    private BlockHitResult(boolean miss, Vec3 location, BlockPos pos) {
        super(location); this.miss = miss; this.blockPos = pos;
    }
    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) { return new BlockHitResult(true, location, pos); }
    public BlockPos getBlockPos() { return blockPos; }
    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
