// Stand-in for Minecraft's VoxelShape: a block-local shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /** Nearest entry of the segment from..to into any box of this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null; double bestT = Double.MAX_VALUE;
        Vec3 d = to.subtract(from);
        for (AABB local : boxes) {
            AABB b = local.move(pos.getX(), pos.getY(), pos.getZ());
            // Tests from itself and reports it as the hit location, while Minecraft tests a point
            // 0.001 of the way along the segment, reports that point, and returns null for a
            // near-zero segment.
            if (b.contains(from)) return new BlockHitResult(from, Direction.getApproximateNearest(-d.x, -d.y, -d.z), pos, true);
            double t0 = 0, t1 = 1; Direction face = null;
            double[] o = {from.x, from.y, from.z}, v = {d.x, d.y, d.z}, lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
            Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
            boolean hit = true;
            for (int a = 0; a < 3 && hit; a++) {
                if (Math.abs(v[a]) < 1.0E-12) { if (o[a] < lo[a] || o[a] > hi[a]) hit = false; continue; }
                double ta = (lo[a] - o[a]) / v[a], tb = (hi[a] - o[a]) / v[a];
                Direction fa = faces[a][0];
                if (ta > tb) { double s = ta; ta = tb; tb = s; fa = faces[a][1]; }
                if (ta > t0) { t0 = ta; face = fa; }
                t1 = Math.min(t1, tb);
                if (t0 > t1) hit = false;
            }
            if (hit && face != null && t0 < bestT) { bestT = t0; best = new BlockHitResult(from.add(d.scale(t0)), face, pos, false); }
        }
        return best;
    }
}
