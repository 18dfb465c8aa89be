/*
 * Computes an axis-aligned box holding a vehicle body box and every headlight beam's
 * cross-sections at the lamp face and at full range. enclose starts from the body box and checks
 * each beam's basis with rigid. It then projects the two elliptical cross-sections of each beam
 * onto the world axes and widens the running bounds through outwardLow and outwardHigh, so
 * rounding cannot shrink the result. A non-finite body or border, a negative border, a null list
 * or beam, a skewed basis, or an overflowing radius returns the caller's fallback box, never a
 * partly widened one.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A conservative visibility domain around the rigid body and every current
 * headlight cone. The cone cross-sections are outward ellipses obtained from
 * the exact support vector, then expanded by the border and a numerical
 * epsilon.
 */
public final class HeadlightCullingBounds {
    /**
     * Bound on how far each squared length may stray from 1 and each pairwise dot product from 0;
     * a forward vector with lengthSqr 1.00002 already fails.
     */
    private static final double BASIS_TOLERANCE = 1.0e-5;

    private HeadlightCullingBounds() {
    }

    public static AABB enclose(
            AABB body,
            List<HeadlightBeam> beams,
            double outwardBorder,
            AABB incompleteCompositeDomain
    ) {
        // The fallback must be non-null even on calls that never return it.
        Objects.requireNonNull(incompleteCompositeDomain, "fallback");
        if (!finite(body) || beams == null || !Double.isFinite(outwardBorder) || outwardBorder < 0.0d) {
            return incompleteCompositeDomain;
        }
        if (beams.isEmpty()) {
            // With no beams the body box comes back unchanged, without the outward padding applied
            // to beam bounds.
            return body;
        }

        double minX = body.minX;
        double minY = body.minY;
        double minZ = body.minZ;
        double maxX = body.maxX;
        double maxY = body.maxY;
        double maxZ = body.maxZ;

        for (HeadlightBeam beam : beams) {
            if (beam == null || !rigid(beam.forward(), beam.right(), beam.up())) {
                return incompleteCompositeDomain;
            }
            // Triple product of the basis; it is near ±1 once rigid has passed, so dividing by it
            // stays bounded.
            double determinant = beam.forward().dot(beam.right().cross(beam.up()));
            // These cross products over the determinant are the rows of the inverse of the matrix
            // whose columns are forward, right and up; for an orthonormal right-handed basis they
            // equal forward, right and up themselves.
            Vec3 inverseForward = beam.right().cross(beam.up()).scale(1.0d / determinant);
            Vec3 inverseRight = beam.up().cross(beam.forward()).scale(1.0d / determinant);
            Vec3 inverseUp = beam.forward().cross(beam.right()).scale(1.0d / determinant);
            // Cross-sections at the lamp face and at the end of the beam's range
            for (int plane = 0; plane < 2; plane++) {
                double t = plane == 0 ? 0.0d : beam.range();
                Vec3 center = beam.origin().add(inverseForward.scale(t));
                // Radii start at 0.15 across and 0.1 up at the face and grow linearly with
                // distance; range 20 with tangent 0.3 gives 0.15 + 6 = 6.15.
                double horizontalRadius = 0.15d + t * beam.horizontalTangent();
                double verticalRadius = 0.1d + t * beam.verticalTangent();
                // hypot gives the half-extent along one axis of an ellipse with semi-axes
                // horizontalRadius along inverseRight and verticalRadius along inverseUp; with
                // inverseRight = (1,0,0) and radius 6.15, rx is 6.15 plus the border.
                double rx = Math.hypot(inverseRight.x * horizontalRadius, inverseUp.x * verticalRadius) + outwardBorder;
                double ry = Math.hypot(inverseRight.y * horizontalRadius, inverseUp.y * verticalRadius) + outwardBorder;
                double rz = Math.hypot(inverseRight.z * horizontalRadius, inverseUp.z * verticalRadius) + outwardBorder;
                // A huge range or tangent can overflow to infinity here, which also yields the
                // fallback.
                if (!finite(center) || !Double.isFinite(rx) || !Double.isFinite(ry) || !Double.isFinite(rz)) {
                    return incompleteCompositeDomain;
                }
                // Each bound is pushed outward before merging, so an ellipse that touches the body
                // box still ends up enclosed.
                minX = Math.min(minX, outwardLow(center.x - rx));
                minY = Math.min(minY, outwardLow(center.y - ry));
                minZ = Math.min(minZ, outwardLow(center.z - rz));
                maxX = Math.max(maxX, outwardHigh(center.x + rx));
                maxY = Math.max(maxY, outwardHigh(center.y + ry));
                maxZ = Math.max(maxZ, outwardHigh(center.z + rz));
            }
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static boolean rigid(Vec3 forward, Vec3 right, Vec3 up) {
        return finite(forward)
                && finite(right)
                && finite(up)
                && Math.abs(forward.lengthSqr() - 1.0d) <= BASIS_TOLERANCE
                && Math.abs(right.lengthSqr() - 1.0d) <= BASIS_TOLERANCE
                && Math.abs(up.lengthSqr() - 1.0d) <= BASIS_TOLERANCE
                && Math.abs(forward.dot(right)) <= BASIS_TOLERANCE
                && Math.abs(forward.dot(up)) <= BASIS_TOLERANCE
                && Math.abs(right.dot(up)) <= BASIS_TOLERANCE;
    }

    private static double outwardLow(double value) {
        // Subtracts eight ulps and 1e-9, then steps one more representable value down, so the
        // bound lies strictly below the exact value despite rounding; 10.0 ends just under
        // 9.999999999.
        return Math.nextDown(value - 8.0d * Math.ulp(value) - 1.0e-9d);
    }

    private static double outwardHigh(double value) {
        // Mirror of outwardLow: eight ulps, 1e-9 and one more step upward.
        return Math.nextUp(value + 8.0d * Math.ulp(value) + 1.0e-9d);
    }

    private static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    private static boolean finite(AABB box) {
        return box != null
                && Double.isFinite(box.minX)
                && Double.isFinite(box.minY)
                && Double.isFinite(box.minZ)
                && Double.isFinite(box.maxX)
                && Double.isFinite(box.maxY)
                && Double.isFinite(box.maxZ);
    }
}
