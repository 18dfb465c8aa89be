/*
 * Computes one uniform scale and the centre of a vehicle's bounds so that the model, turned by
 * YAW_DEGREES and tilted by a fixed 18-degree pitch, fits a pixel area with a 2-pixel margin on
 * every side.
 */
package io.github.sylavo.automobility.screen;

/// Fits a vehicle's bounds into a small thumbnail at a fixed yaw and pitch.
final class GarageVehicleThumbnailFit {
    static final float YAW_DEGREES = 35.0F;
    private static final float EDGE_MARGIN = 2.0F;

    private GarageVehicleThumbnailFit() {}

    record Fit(float scale, float centerX, float centerY, float centerZ) {}

    static Fit fit(GarageVehiclePreviewFit.Bounds bounds, int availableWidth, int availableHeight) {
        if (!bounds.valid()) {
            // Invalid bounds fall back to a box 2 wide, 2 tall and 4 long that stands on y = 0 and
            // is centred on x and z.
            bounds = new GarageVehiclePreviewFit.Bounds(-1.0F, 0.0F, -2.0F, 1.0F, 2.0F, 2.0F);
        }
        float size = bounds.maxX() - bounds.minX();
        float height = bounds.maxY() - bounds.minY();
        float length = bounds.maxZ() - bounds.minZ();
        double yaw = Math.toRadians(YAW_DEGREES);
        double pitch = Math.toRadians(18.0);
        // Both values are the footprint after yaw; for the fallback box at 35 degrees, width ≈
        // 0.82·2 + 0.57·4 ≈ 3.93 and depth ≈ 0.57·2 + 0.82·4 ≈ 4.42.
        double width = Math.abs(Math.cos(yaw)) * size + Math.abs(Math.sin(yaw)) * length;
        double depth = Math.abs(Math.sin(yaw)) * size + Math.abs(Math.cos(yaw)) * length;
        // The pitch brings the top face into view, so the on-screen height also takes part of the
        // depth: 0.95·2 + 0.31·4.42 ≈ 3.27 for the fallback box.
        double renderedHeight = Math.cos(pitch) * height + Math.sin(pitch) * depth;
        double scaleX = Math.max(1.0F, availableWidth - EDGE_MARGIN * 2.0F) / Math.max(0.01, width);
        double scaleY = Math.max(1.0F, availableHeight - EDGE_MARGIN * 2.0F) / Math.max(0.01, renderedHeight);
        // The smaller scale wins so that both axes fit; in a 64×64 area, 60/3.93 ≈ 15.3 beats
        // 60/3.27 ≈ 18.4.
        return new Fit(
                (float) Math.min(scaleX, scaleY),
                (bounds.minX() + bounds.maxX()) * 0.5F,
                (bounds.minY() + bounds.maxY()) * 0.5F,
                (bounds.minZ() + bounds.maxZ()) * 0.5F
        );
    }
}
