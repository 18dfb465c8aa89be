// Stand-in for Minecraft's BlockGetter: reads block states and casts rays through block cells.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
    FluidState getFluidState(BlockPos pos);

    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        // The state argument is ignored here: only the given shape is clipped, whereas Minecraft
        // also clips the state's interaction shape and takes that hit's face when it is nearer.
        return shape.clip(from, to, pos);
    }

    /** Visits each block cell the segment passes, in order, until the visitor returns non-null. */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visitor, Function<C, T> miss) {
        if (from.equals(to)) return miss.apply(context);
        double ex = to.x + (from.x - to.x) * 1.0E-7, ey = to.y + (from.y - to.y) * 1.0E-7, ez = to.z + (from.z - to.z) * 1.0E-7;
        double sx = from.x + (to.x - from.x) * 1.0E-7, sy = from.y + (to.y - from.y) * 1.0E-7, sz = from.z + (to.z - from.z) * 1.0E-7;
        int x = (int) Math.floor(sx), y = (int) Math.floor(sy), z = (int) Math.floor(sz);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        T first = visitor.apply(context, pos);
        if (first != null) return first;
        double dx = ex - sx, dy = ey - sy, dz = ez - sz;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tdx = stepX == 0 ? Double.MAX_VALUE : stepX / dx, tdy = stepY == 0 ? Double.MAX_VALUE : stepY / dy, tdz = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tx = tdx * (stepX > 0 ? 1.0 - (sx - Math.floor(sx)) : sx - Math.floor(sx));
        double ty = tdy * (stepY > 0 ? 1.0 - (sy - Math.floor(sy)) : sy - Math.floor(sy));
        double tz = tdz * (stepZ > 0 ? 1.0 - (sz - Math.floor(sz)) : sz - Math.floor(sz));
        while (tx <= 1.0 || ty <= 1.0 || tz <= 1.0) {
            if (tx < ty) {
                if (tx < tz) { x += stepX; tx += tdx; } else { z += stepZ; tz += tdz; }
            } else if (ty < tz) { y += stepY; ty += tdy; } else { z += stepZ; tz += tdz; }
            T hit = visitor.apply(context, pos.set(x, y, z));
            if (hit != null) return hit;
        }
        return miss.apply(context);
    }
}
