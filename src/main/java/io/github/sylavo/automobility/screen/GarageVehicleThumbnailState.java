/*
 * Carries one thumbnail's slot index, vehicle parts, screen rectangle, pose and scissor data into
 * the picture-in-picture pipeline. The compact constructor rejects any slot outside 0 to
 * SLOT_COUNT − 1 before the renderer indexes its slot array, and scale() is fixed at 1.
 */
package io.github.sylavo.automobility.screen;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2fc;

/// Render state for one garage thumbnail slot.
public record GarageVehicleThumbnailState(
        int slot,
        GarageVehiclePreviewState.Parts automobile,
        int x0, int y0, int x1, int y1, Matrix3x2fc pose, ScreenRectangle scissorArea,
        ScreenRectangle bounds
) implements PictureInPictureRenderState {
    public static final int SLOT_COUNT = 4;

    public GarageVehicleThumbnailState {
        if (slot < 0 || slot >= SLOT_COUNT) {
            throw new IllegalArgumentException("Garage thumbnail slot must be 0..3");
        }
    }

    @Override
    public float scale() {
        return 1.0F;
    }
}
