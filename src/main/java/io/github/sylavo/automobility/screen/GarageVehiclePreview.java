/*
 * Draws a podium made of stacked ellipses straight into the GUI. When a complete set of components
 * is given, it also queues a GarageVehiclePreviewState, so the vehicle is drawn later in the
 * picture-in-picture pass. The overloads fill in defaults: with no live car the front and rear
 * attachments are EMPTY, and zoom is 1. All drawing happens inside a scissor matching the preview
 * rectangle, and the scissor is released on every path.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.automobile.attachment.FrontAttachmentType;
import io.github.sylavo.automobility.automobile.attachment.RearAttachmentType;
import io.github.sylavo.automobility.automobile.attachment.front.FrontAttachment;
import io.github.sylavo.automobility.automobile.attachment.rear.RearAttachment;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.entity.GarageService;
import io.github.sylavo.automobility.mixin.GuiGraphicsExtractorAccess;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/** Schedules a vehicle inside Minecraft's existing picture-in-picture GUI pass. */
public final class GarageVehiclePreview {
	private GarageVehiclePreview() {
	}

	public static void extract(GuiGraphicsExtractor graphics, int x, int y,
			int width, int height, @Nullable GarageService.Components components,
			float yawDegrees) {
		extract(graphics, x, y, width, height, components, yawDegrees, null);
	}

	public static void extract(GuiGraphicsExtractor graphics, int x, int y,
			int width, int height, @Nullable GarageService.Components components,
			float yawDegrees, @Nullable AutomobileEntity liveCar) {
		extract(graphics, x, y, width, height, components, yawDegrees, liveCar, 1.0F);
	}

	public static void extract(GuiGraphicsExtractor graphics, int x, int y,
			int width, int height, @Nullable GarageService.Components components,
			float yawDegrees, @Nullable AutomobileEntity liveCar, float zoom) {
		// Uses the live car's attachments so the preview matches the car. Without a car, both
		// attachments are EMPTY.
		RearAttachmentType<? extends RearAttachment> rear = liveCar == null
				? RearAttachmentType.EMPTY
				: liveCar.getRearAttachmentType();
		FrontAttachmentType<? extends FrontAttachment> front = liveCar == null
				? FrontAttachmentType.EMPTY
				: liveCar.getFrontAttachmentType();
		extract(graphics, x, y, width, height, components, yawDegrees, rear, front, zoom);
	}

	public static void extract(GuiGraphicsExtractor graphics, int x, int y,
			int width, int height, @Nullable GarageService.Components components,
			float yawDegrees, RearAttachmentType<?> rear,
			FrontAttachmentType<?> front) {
		extract(graphics, x, y, width, height, components, yawDegrees, rear, front, 1.0F);
	}

	public static void extract(GuiGraphicsExtractor graphics, int x, int y,
			int width, int height, @Nullable GarageService.Components components,
			float yawDegrees, RearAttachmentType<?> rear,
			FrontAttachmentType<?> front, float zoom) {
		// An area under 16 px on either side draws nothing, not even the podium.
		if (width < 16 || height < 16) return;

		// Zoom is clamped once, and the podium and the queued vehicle state both use it, so they
		// scale together.
		float boundedZoom = GaragePreviewCamera.clampZoom(zoom);
		graphics.enableScissor(x, y, x + width, y + height);
		try {
			drawPodium(graphics, x, y, width, height, boundedZoom);
			// The podium is still drawn when components are missing or incomplete; only the
			// vehicle is skipped. The finally block still releases the scissor on this early
			// return.
			if (components == null || !components.complete()) return;

			GarageVehiclePreviewState.Parts parts = new GarageVehiclePreviewState.Parts(
					components.frame().value(),
					components.wheel().value(),
					components.engine().value(),
					rear,
					front);
			// The pose is copied so that later changes to the graphics pose do not move the queued
			// state. The rectangle is transformed by that pose to get its screen-space bounds.
			Matrix3x2f pose = new Matrix3x2f(graphics.pose());
			ScreenRectangle bounds = new ScreenRectangle(x, y, width, height).transformMaxBounds(pose);
			// A non-finite yaw becomes 0. A finite yaw is reduced with %, which keeps its sign:
			// 450 becomes 90 and -450 becomes -90.
			GarageVehiclePreviewState state = new GarageVehiclePreviewState(
					parts,
					Float.isFinite(yawDegrees) ? yawDegrees % 360.0F : 0.0F,
					x, y, x + width, y + height,
					boundedZoom,
					pose,
					bounds,
					bounds);
			((GuiGraphicsExtractorAccess) graphics)
					.automobility$garageRenderState().addPicturesInPictureState(state);
		} finally {
			graphics.disableScissor();
		}
	}

	private static void drawPodium(GuiGraphicsExtractor graphics,
			int x, int y, int width, int height, float zoom) {
		// The podium's centre row is the ground line at GROUND_FRACTION of the height, the same
		// line the renderer translates to. For width 200 and height 100, cy is y+74 and baseRx is
		// min(86, 85) = 85. baseRy is min(21, round(85·sin18°) = 26) = 21, so the ellipse stops 5
		// px above the bottom.
		int cx = x + width / 2;
		int cy = y + Math.round(height * GarageVehiclePreviewFit.GROUND_FRACTION);
		int baseRx = Math.max(6, Math.round(Math.min(width * 0.43F, height * 0.85F)));
		int baseRy = Math.max(3, Math.min(height - (cy - y) - 5,
				Math.round(baseRx * (float) Math.sin(Math.toRadians(18.0)))));
		// Zoom scales both radii, with floors of 6 and 3.
		int rx = Math.max(6, Math.round(baseRx * zoom));
		int ry = Math.max(3, Math.round(baseRy * zoom));
		// Draws a dark shadow 3 px lower, then the rim, then a top face shifted up one pixel and
		// one pixel smaller. Last comes a one-pixel highlight on the top edge, half-width rx/4 and
		// at least 2.
		ellipse(graphics, cx, cy + 3, rx, ry, 0xFF0B1317);
		ellipse(graphics, cx, cy, rx, ry, 0xFF48575B);
		ellipse(graphics, cx, cy - 1, rx - 1, Math.max(1, ry - 1), 0xFF283B41);
		int highlightY = cy - Math.max(1, ry - 1);
		int highlightWidth = Math.max(2, rx / 4);
		graphics.fill(
				cx - highlightWidth,
				highlightY,
				cx + highlightWidth,
				highlightY + 1,
				0xFF8C816C);
	}

	private static void ellipse(GuiGraphicsExtractor graphics, int cx, int cy,
			int rx, int ry, int color) {
		// Fills one row per dy, with half-width rx·√(1−(dy/ry)²). For rx 10, ry 5 and dy 3, that
		// is 10·0.8 = 8. The +1 makes the row span cx−dx to cx+dx inclusive. Every caller passes
		// ry ≥ 1.
		for (int dy = -ry; dy <= ry; ++dy) {
			double fraction = (double) dy / ry;
			int dx = (int) Math.round(rx * Math.sqrt(Math.max(0.0D, 1.0D - fraction * fraction)));
			graphics.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
		}
	}
}
