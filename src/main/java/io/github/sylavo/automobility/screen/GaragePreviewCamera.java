/*
 * Immutable yaw, zoom and auto-rotate state for the garage preview. The canonical constructor
 * wraps yaw into 0 to under 360 and clamps zoom to 1.0 to 1.65, replacing non-finite inputs with
 * the defaults, so every instance, including the with and step copies, is already valid.
 */
package io.github.sylavo.automobility.screen;

/** Yaw and zoom state for the garage car preview. */
public record GaragePreviewCamera(float yawDegrees, float zoom, boolean rotating) {
    public static final float DEFAULT_YAW = 35.0f;
    public static final float DEFAULT_ZOOM = 1.0f;
    public static final float MIN_ZOOM = 1.0f;
    public static final float MAX_ZOOM = 1.65f;
    public static final float ZOOM_STEP = 0.10f;

    public GaragePreviewCamera {
        yawDegrees = normalizeYaw(yawDegrees);
        zoom = clampZoom(zoom);
    }

    public static GaragePreviewCamera initial() {
        return initial(true);
    }

    public static GaragePreviewCamera initial(boolean rotating) {
        return new GaragePreviewCamera(DEFAULT_YAW, DEFAULT_ZOOM, rotating);
    }

    public static float clampZoom(float zoom) {
        // NaN or an infinite zoom falls back to the default instead of being clamped.
        return Float.isFinite(zoom) ? Math.clamp(zoom, MIN_ZOOM, MAX_ZOOM) : DEFAULT_ZOOM;
    }

    /** Applies signed zoom steps, keeping the result within the zoom bounds. */
    public static float zoomBySteps(float currentZoom, double steps) {
        float current = clampZoom(currentZoom);
        if (!Double.isFinite(steps)) {
            return current;
        }
        // Each step moves zoom by 0.10. From 1.0, three steps give 1.3, and ten steps would reach
        // 2.0 but clamp to 1.65. Non-finite steps leave the zoom unchanged.
        return (float) Math.clamp(current + steps * ZOOM_STEP, MIN_ZOOM, MAX_ZOOM);
    }

    public static float normalizeYaw(float yaw) {
        if (!Float.isFinite(yaw)) {
            return DEFAULT_YAW;
        }
        float normalized = yaw % 360.0f;
        // Wraps negative remainders up by 360, so -30 becomes 330. It also turns the -0.0 that
        // -360 % 360 produces into +0.0.
        return normalized < 0.0f ? normalized + 360.0f : normalized == 0.0f ? 0.0f : normalized;
    }

    public GaragePreviewCamera withYaw(float yaw) {
        return new GaragePreviewCamera(yaw, zoom, rotating);
    }

    public GaragePreviewCamera rotateBy(float degrees) {
        // A non-finite rotation returns this camera unchanged instead of resetting the yaw to its
        // default.
        return Float.isFinite(degrees) ? withYaw(yawDegrees + degrees) : this;
    }

    public GaragePreviewCamera withZoom(float value) {
        return new GaragePreviewCamera(yawDegrees, value, rotating);
    }

    public GaragePreviewCamera stepZoom(double steps) {
        return withZoom(zoomBySteps(zoom, steps));
    }

    public GaragePreviewCamera withRotating(boolean value) {
        return new GaragePreviewCamera(yawDegrees, zoom, value);
    }

    public GaragePreviewCamera resetZoom() {
        return withZoom(DEFAULT_ZOOM);
    }
}
