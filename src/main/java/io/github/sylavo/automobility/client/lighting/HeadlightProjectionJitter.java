/*
 * Computes sub-pixel temporal anti-aliasing offsets from an eight-step sample pattern and folds
 * them into a world transform. offset picks a phase from the frame counter and scales the pattern
 * by a mode-dependent size divided by the viewport dimension. apply builds in double precision the
 * prefix V⁻¹·P⁻¹·J·P·V, where J adds the offset to the x and y translation. It then
 * left-multiplies the world matrix by that prefix, so that P·V·result equals J·P·V·world. The
 * prefix is cached per thread and rebuilt only when the projection, the view rotation or the
 * offset bits change, unless the system property turns caching off.
 */
package io.github.sylavo.automobility.client.lighting;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class HeadlightProjectionJitter {
    private static final boolean PREFIX_ENABLED = Boolean.parseBoolean(
        System.getProperty("automobility.experimental.jitterPrefix", "true"));

    /**
     * PrefixCache is mutable and unsynchronized, so each thread gets its own.
     */
    private static final ThreadLocal<PrefixCache> PREFIX =
        ThreadLocal.withInitial(PrefixCache::new);

    /**
     * X and Y each hold every odd multiple of 1/8 between -7/8 and 7/8 exactly once, paired in a
     * fixed order.
     */
    private static final float[] X = {
        0.125f, -0.125f, 0.625f, -0.375f, -0.625f, -0.875f, 0.375f, 0.875f
    };
    private static final float[] Y = {
        -0.375f, 0.375f, 0.125f, -0.625f, 0.625f, -0.125f, -0.875f, 0.875f
    };

    private HeadlightProjectionJitter() {
    }

    public record Offset(float x, float y) {
    }

    public static Offset offset(int frameCounter, int mode, int width, int height) {
        if (width <= 0 || height <= 0 || mode < 0 || mode > 3) {
            throw new IllegalArgumentException("Invalid TAA viewport or mode");
        }

        // Mode 0 gives a zero offset, which apply treats the same as jitter being disabled.
        float pixels = switch (mode) {
            case 0 -> 0.0f;
            case 1 -> 0.125f;
            case 2 -> 0.33f;
            default -> 1.0f;
        };
        // floorMod keeps the phase in 0..7 for negative counters; for example -1 maps to 7. Mode
        // 1, phase 0, width 1920 gives x = 0.125·0.125/1920 ≈ 8.14e-6.
        int phase = Math.floorMod(frameCounter, X.length);
        return new Offset(X[phase] * pixels / width, Y[phase] * pixels / height);
    }

    public static Matrix4f apply(Matrix4fc world, Matrix4fc projection,
                                 Matrix4fc viewRotation, Offset offset, boolean enabled) {
        return apply(world, projection, viewRotation, offset, enabled,
            PREFIX_ENABLED ? PREFIX.get() : null);
    }

    static Matrix4f apply(Matrix4fc world, Matrix4fc projection,
                          Matrix4fc viewRotation, Offset offset, boolean enabled,
                          PrefixCache cache) {
        // A disabled or zero-offset call returns a copy of world before any finiteness check, so
        // it never throws on bad matrices.
        if (!enabled || (offset.x() == 0.0f && offset.y() == 0.0f)) {
            return new Matrix4f(world);
        }
        if (!Float.isFinite(offset.x()) || !Float.isFinite(offset.y())) {
            throw new IllegalArgumentException("Non-finite TAA offset");
        }

        requireFinite(world);
        Matrix4d prefix = cache == null
            ? prefix(projection, viewRotation, offset)
            : new Matrix4d(cache.get(projection, viewRotation, offset));
        Matrix4f result = new Matrix4f(prefix.mul(new Matrix4d(world)));
        requireFinite(result);
        return result;
    }

    private static Matrix4d prefix(Matrix4fc projection, Matrix4fc viewRotation, Offset offset) {
        Matrix4d inverseProjection = inverse(projection);
        Matrix4d inverseView = inverse(viewRotation);
        Matrix4d jitter = new Matrix4d()
            .m30(offset.x())
            .m31(offset.y());

        return inverseView.mul(inverseProjection).mul(jitter)
            .mul(new Matrix4d(projection)).mul(new Matrix4d(viewRotation));
    }

    /**
     * Per-thread memo of one prefix, keyed on the raw bits of all 16 elements of both matrices,
     * their JOML property flags and the offset bits.
     */
    static final class PrefixCache {
        private final int[] projection = new int[16];
        private final int[] view = new int[16];
        private int projectionProperties;
        private int viewProperties;
        private int offsetX;
        private int offsetY;
        private Matrix4d value;
        private int builds;

        private Matrix4d get(Matrix4fc currentProjection, Matrix4fc currentView, Offset offset) {
            // Null matrices skip the memo and go to prefix, which throws in requireFinite before
            // any cached state is touched.
            if (value != null && currentProjection != null && currentView != null
                    && projectionProperties == currentProjection.properties()
                    && viewProperties == currentView.properties()
                    && offsetX == Float.floatToRawIntBits(offset.x())
                    && offsetY == Float.floatToRawIntBits(offset.y())
                    && matches(currentProjection, projection) && matches(currentView, view)) {
                return value;
            }

            // The prefix is built before the snapshot is updated, so a throw from a singular
            // matrix leaves the previous key and value intact.
            Matrix4d built = prefix(currentProjection, currentView, offset);
            snapshot(currentProjection, projection);
            snapshot(currentView, view);
            projectionProperties = currentProjection.properties();
            viewProperties = currentView.properties();
            offsetX = Float.floatToRawIntBits(offset.x());
            offsetY = Float.floatToRawIntBits(offset.y());
            value = built;
            builds++;
            return value;
        }

        int builds() {
            return builds;
        }

        private static boolean matches(Matrix4fc matrix, int[] snapshot) {
            for (int i = 0; i < 16; i++) {
                // i >>> 2 gives the column and i & 3 the row, which walks all 16 elements in
                // column-major order.
                if (Float.floatToRawIntBits(matrix.get(i >>> 2, i & 3)) != snapshot[i]) {
                    return false;
                }
            }
            return true;
        }

        private static void snapshot(Matrix4fc matrix, int[] destination) {
            for (int i = 0; i < 16; i++) {
                destination[i] = Float.floatToRawIntBits(matrix.get(i >>> 2, i & 3));
            }
        }
    }

    private static Matrix4d inverse(Matrix4fc matrix) {
        requireFinite(matrix);
        Matrix4d result = new Matrix4d(matrix);
        double determinant = result.determinant();
        // Rejects a zero or non-finite determinant before inverting. The later isFinite check
        // catches inverses whose elements overflow.
        if (!Double.isFinite(determinant) || determinant == 0.0) {
            throw new IllegalArgumentException("Singular TAA transform");
        }
        result.invert();
        if (!result.isFinite()) {
            throw new IllegalArgumentException("Non-finite TAA inverse");
        }
        return result;
    }

    private static void requireFinite(Matrix4fc matrix) {
        if (matrix == null || !matrix.isFinite()) {
            throw new IllegalArgumentException("Non-finite TAA transform");
        }
    }
}
