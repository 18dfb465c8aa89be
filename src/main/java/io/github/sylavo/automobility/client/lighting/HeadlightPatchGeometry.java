/*
 * Samples one cell of a cuts-by-cuts grid over a quad by bilinear interpolation of its four
 * corners and stores the cell's four positions as doubles. The cell spans s0 to s0+step and t0 to
 * t0+step, with vertices ordered (s0,t0), (s0+step,t0), (s0+step,t0+step), (s0,t0+step), matching
 * the corner weights. UVs are interpolated with the same weights on the first call to uv with
 * arguments and then cached. Later calls return the cached arrays whatever their arguments, and
 * uv() returns null before that first call.
 */
package io.github.sylavo.automobility.client.lighting;

import org.joml.Vector3fc;

/** One cell of a bilinear subdivision of a quad, with lazily interpolated UVs. */
public final class HeadlightPatchGeometry {
    private final double x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3;
    private final double s0, t0, step;
    /**
     * Filled once by the eight-argument uv and never cleared.
     */
    private Uv uv;

    private record Point(double x, double y, double z) {
    }

    private HeadlightPatchGeometry(
            Point corner0,
            Point corner1,
            Point corner2,
            Point corner3,
            double s0,
            double t0,
            double step
    ) {
        x0 = corner0.x; y0 = corner0.y; z0 = corner0.z;
        x1 = corner1.x; y1 = corner1.y; z1 = corner1.z;
        x2 = corner2.x; y2 = corner2.y; z2 = corner2.z;
        x3 = corner3.x; y3 = corner3.y; z3 = corner3.z;
        this.s0 = s0;
        this.t0 = t0;
        this.step = step;
    }

    public static HeadlightPatchGeometry create(
            Vector3fc corner0,
            Vector3fc corner1,
            Vector3fc corner2,
            Vector3fc corner3,
            int x,
            int y,
            int cuts
    ) {
        // x and y index the cell, each from 0 to cuts − 1.
        if (cuts <= 0 || x < 0 || x >= cuts || y < 0 || y >= cuts) {
            throw new IllegalArgumentException("Invalid quad subdivision");
        }
        // With cuts 4, x 1 and y 2: step 0.25, s0 0.25, t0 0.5, so the cell spans s 0.25–0.5 and t
        // 0.5–0.75.
        double step = 1.0d / cuts;
        double s0 = x * step;
        double t0 = y * step;
        return new HeadlightPatchGeometry(
                sample(corner0, corner1, corner2, corner3, s0, t0),
                sample(corner0, corner1, corner2, corner3, s0 + step, t0),
                sample(corner0, corner1, corner2, corner3, s0 + step, t0 + step),
                sample(corner0, corner1, corner2, corner3, s0, t0 + step),
                s0,
                t0,
                step
        );
    }

    private static Point sample(
            Vector3fc corner0,
            Vector3fc corner1,
            Vector3fc corner2,
            Vector3fc corner3,
            double u,
            double v
    ) {
        double x = 0.0d;
        double y = 0.0d;
        double z = 0.0d;
        // The four weights sum to 1 for any u and v, so every sample is an affine blend of the
        // corners.
        for (int i = 0; i < 4; ++i) {
            double weight = weight(i, u, v);
            Vector3fc corner = switch (i) {
                case 0 -> corner0;
                case 1 -> corner1;
                case 2 -> corner2;
                default -> corner3;
            };
            x += corner.x() * weight;
            y += corner.y() * weight;
            z += corner.z() * weight;
        }
        return new Point(x, y, z);
    }

    public double x(int vertex) {
        return switch (vertex) {
            case 0 -> x0;
            case 1 -> x1;
            case 2 -> x2;
            case 3 -> x3;
            default -> throw new IndexOutOfBoundsException();
        };
    }

    public double y(int vertex) {
        return switch (vertex) {
            case 0 -> y0;
            case 1 -> y1;
            case 2 -> y2;
            case 3 -> y3;
            default -> throw new IndexOutOfBoundsException();
        };
    }

    public double z(int vertex) {
        return switch (vertex) {
            case 0 -> z0;
            case 1 -> z1;
            case 2 -> z2;
            case 3 -> z3;
            default -> throw new IndexOutOfBoundsException();
        };
    }

    public Uv uv(
            float u0,
            float v0,
            float u1,
            float v1,
            float u2,
            float v2,
            float u3,
            float v3
    ) {
        // The first call's corner UVs win; arguments on later calls are ignored.
        if (uv == null) {
            float[] u = new float[4];
            float[] v = new float[4];
            for (int i = 0; i < 4; ++i) {
                // Vertices 1 and 2 lie on the s0+step edge and vertices 2 and 3 on the t0+step
                // edge, matching the sample order in create.
                double localU = i == 1 || i == 2 ? s0 + step : s0;
                double localV = i >= 2 ? t0 + step : t0;
                for (int c = 0; c < 4; ++c) {
                    // The weight is cast to float, so UVs are blended in float while positions use
                    // double.
                    float weight = (float) weight(c, localU, localV);
                    u[i] += switch (c) {
                        case 0 -> u0;
                        case 1 -> u1;
                        case 2 -> u2;
                        default -> u3;
                    } * weight;
                    v[i] += switch (c) {
                        case 0 -> v0;
                        case 1 -> v1;
                        case 2 -> v2;
                        default -> v3;
                    } * weight;
                }
            }
            uv = new Uv(u, v);
        }
        return uv;
    }

    public Uv uv() {
        return uv;
    }

    public boolean hasUv() {
        return uv != null;
    }

    /**
     * Corner 0 sits at (0,0), 1 at (1,0), 2 at (1,1) and 3 at (0,1); at u 0.25, v 0.5 the weights
     * are 0.375, 0.125, 0.125, 0.375.
     */
    private static double weight(int corner, double u, double v) {
        return switch (corner) {
            case 0 -> (1.0d - u) * (1.0d - v);
            case 1 -> u * (1.0d - v);
            case 2 -> u * v;
            default -> (1.0d - u) * v;
        };
    }

    /**
     * Holds the arrays directly, and the same arrays come back on every call.
     */
    public record Uv(float[] u, float[] v) {
    }
}
