/*
 * Converts a stored camera distance into an even number of blocks between the default and the
 * maximum, and scales the vanilla requested distance by its ratio to the default.
 */
package io.github.sylavo.automobility.client.vehicle;

public final class VehicleCameraDistance {
    public static final int DEFAULT_BLOCKS = 4;
    public static final int MAX_BLOCKS = 16;
    public static final int STEP_BLOCKS = 2;

    private VehicleCameraDistance() {
    }

    public static int sanitize(int blocks) {
        int bounded = Math.clamp(blocks, DEFAULT_BLOCKS, MAX_BLOCKS);
        // Odd values round up: 5 gives 6, and 7 gives 8.
        return ((bounded + 1) / STEP_BLOCKS) * STEP_BLOCKS;
    }

    public static float requested(float vanillaRequested, int blocks) {
        int distance = sanitize(blocks);
        if (distance == DEFAULT_BLOCKS || !Float.isFinite(vanillaRequested) || vanillaRequested <= 0.0F)
            return vanillaRequested;
        float result = vanillaRequested * (distance / (float)DEFAULT_BLOCKS);
        return Float.isFinite(result) ? result : vanillaRequested;
    }
}
