/*
 * Queues a GarageVehicleThumbnailState for one of four slots in the picture-in-picture pass. It
 * records the parts, the rectangle and a copy of the current GUI pose, with no podium, yaw or
 * zoom. Nothing is drawn here.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.automobile.attachment.FrontAttachmentType;
import io.github.sylavo.automobility.automobile.attachment.RearAttachmentType;
import io.github.sylavo.automobility.entity.GarageService;
import io.github.sylavo.automobility.mixin.GuiGraphicsExtractorAccess;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

public final class GarageVehicleThumbnail {
	private GarageVehicleThumbnail() {
	}

	public static void extract(GuiGraphicsExtractor graphics, int x, int y,
			int width, int height, int slot,
			@Nullable GarageService.Components components,
			RearAttachmentType<?> rear, FrontAttachmentType<?> front) {
		// A slot outside 0..3 throws before the size and component checks, so a bad slot fails
		// even when nothing would be queued.
		if (slot < 0 || slot > 3) {
			throw new IllegalArgumentException("Garage thumbnail slot must be 0..3");
		}
		// An area under 8 px on either side, or missing or incomplete components, queues nothing.
		if (width < 8 || height < 8 || components == null || !components.complete()) return;

		GarageVehiclePreviewState.Parts parts = new GarageVehiclePreviewState.Parts(
				components.frame().value(),
				components.wheel().value(),
				components.engine().value(),
				rear,
				front);
		// The pose is copied so later changes to the graphics pose do not affect the queued state.
		// The rectangle is transformed by that pose into screen-space bounds.
		Matrix3x2f pose = new Matrix3x2f(graphics.pose());
		ScreenRectangle bounds = new ScreenRectangle(x, y, width, height)
				.transformMaxBounds(pose);
		GarageVehicleThumbnailState state = new GarageVehicleThumbnailState(
				slot,
				parts,
				x, y, x + width, y + height,
				pose,
				bounds,
				bounds);
		((GuiGraphicsExtractorAccess) graphics)
				.automobility$garageRenderState().addPicturesInPictureState(state);
	}
}
