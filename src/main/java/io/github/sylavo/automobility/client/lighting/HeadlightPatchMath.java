/*
 * Static helpers for headlight patch geometry: they turn block-local coordinates into world
 * coordinates pushed along the facing direction, average four vertex values, project a point onto
 * a beam's forward axis, and give the squared distance from a block's center to an origin.
 */
package io.github.sylavo.automobility.client.lighting;

import net.minecraft.world.phys.Vec3;

final class HeadlightPatchMath {
    private HeadlightPatchMath() {
    }

    static double world(double localCoordinate, int blockCoordinate, double facingCoordinate, double depth) {
        return localCoordinate + blockCoordinate + facingCoordinate * depth;
    }

    static double center(double a, double b, double c, double d) {
        // Accumulated from 0.0 in vertex order.
        return 0.0 + a * 0.25 + b * 0.25 + c * 0.25 + d * 0.25;
    }

    static double facing(double x, double y, double z, Vec3 origin, Vec3 forward) {
        // Dot product of the point's offset from origin with forward; it equals the signed
        // distance along the beam only when forward has unit length.
        return (x - origin.x) * forward.x + (y - origin.y) * forward.y + (z - origin.z) * forward.z;
    }

    static double blockCenterDistanceSquared(int x, int y, int z, Vec3 origin) {
        double dx = x + 0.5 - origin.x;
        double dy = y + 0.5 - origin.y;
        double dz = z + 0.5 - origin.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
