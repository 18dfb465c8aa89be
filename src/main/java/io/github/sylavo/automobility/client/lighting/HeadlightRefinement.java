/*
 * Numeric tests and interpolation for splitting a four-vertex patch. affine and affineUv accept a
 * quad when v0+v2 equals v1+v3 within 1e-6 on every axis, which holds when positions or texture
 * coordinates form a parallelogram. sample interpolates over the unit square split into two
 * triangles along its diagonal, child evaluates that at the corners of one of four half-size
 * children, blend crossfades coarse toward fine, and canReplace gates replacement on counts.
 */
package io.github.sylavo.automobility.client.lighting;

public final class HeadlightRefinement {
    private HeadlightRefinement() {
    }

    public static boolean affine(HeadlightPatchGeometry patch) {
        for (int axis = 0; axis < 3; axis++) {
            double sum = coordinate(patch, 0, axis) + coordinate(patch, 1, axis)
                + coordinate(patch, 2, axis) + coordinate(patch, 3, axis);
            // A non-finite sum rejects any NaN or infinite coordinate, and also finite coordinates
            // whose sum overflows.
            if (!Double.isFinite(sum)
                || Math.abs(coordinate(patch, 0, axis) + coordinate(patch, 2, axis)
                - coordinate(patch, 1, axis) - coordinate(patch, 3, axis)) > 1.0e-6) {
                return false;
            }
        }

        return true;
    }

    private static double coordinate(HeadlightPatchGeometry patch, int vertex, int axis) {
        return switch (axis) {
            case 0 -> patch.x(vertex);
            case 1 -> patch.y(vertex);
            default -> patch.z(vertex);
        };
    }

    public static boolean affineUv(float u0, float v0, float u1, float v1,
                                   float u2, float v2, float u3, float v3) {
        return Float.isFinite(u0 + u1 + u2 + u3)
            && Float.isFinite(v0 + v1 + v2 + v3)
            && Math.abs((double) u0 + u2 - u1 - u3) <= 1.0e-6
            && Math.abs((double) v0 + v2 - v1 - v3) <= 1.0e-6;
    }

    public static boolean canReplace(int evaluations, int insideParentRange,
                                     int parentSupports, int maxLamps) {
        if (maxLamps < 1 || maxLamps > 2) {
            throw new IllegalArgumentException("Invalid refinement lamps");
        }

        // For example, maxLamps 2 needs at least 8 parent supports, alongside at least 4
        // evaluations and 4 in-range samples.
        return evaluations >= 4 && insideParentRange >= 4
            && parentSupports >= 4 * maxLamps;
    }

    public static float sample(float v00, float v10, float v11, float v01,
                               double s, double t) {
        if (!Float.isFinite(v00) || !Float.isFinite(v10) || !Float.isFinite(v11)
                || !Float.isFinite(v01) || !Double.isFinite(s) || !Double.isFinite(t)
                || s < 0.0 || s > 1.0 || t < 0.0 || t > 1.0) {
            throw new IllegalArgumentException("Invalid native parent field");
        }

        // The split runs along s = t: the lower triangle uses v00, v10, v11 and the upper uses
        // v00, v11, v01, and both agree on the diagonal. For example, (1,0) gives v10, (0,1) gives
        // v01, and the center gives (v00+v11)/2, where v10 and v01 do not contribute.
        return (float) (t <= s
            ? v00 * (1.0 - s) + v10 * (s - t) + v11 * t
            : v00 * (1.0 - t) + v11 * s + v01 * (t - s));
    }

    public static float child(float v00, float v10, float v11, float v01,
                              int childU, int childV, int vertex) {
        if (childU < 0 || childU > 1 || childV < 0 || childV > 1
                || vertex < 0 || vertex > 3) {
            throw new IllegalArgumentException("Invalid dyadic child");
        }

        // Vertices 0..3 map to corner offsets (0,0), (1,0), (1,1), (0,1). For example, childU 1,
        // childV 0 and vertex 2 give s = 1, t = 0.5.
        double s = (childU + ((vertex == 1 || vertex == 2) ? 1 : 0)) * 0.5;
        double t = (childV + (vertex >= 2 ? 1 : 0)) * 0.5;
        return sample(v00, v10, v11, v01, s, t);
    }

    public static float blend(float coarse, float fine, float alpha) {
        if (!Float.isFinite(coarse) || !Float.isFinite(fine) || !Float.isFinite(alpha)
                || alpha < 0.0f || alpha > 1.0f) {
            throw new IllegalArgumentException("Invalid refinement transition");
        }

        // alpha 0 yields coarse and alpha 1 yields fine, up to float rounding.
        return coarse + (fine - coarse) * alpha;
    }
}
