/*
 * Carries everything one picture-in-picture draw of the garage preview needs: the parts that make
 * up the car, its yaw, the screen box, pose, scissor area and bounds. The zoom is reported as the
 * render state's scale. Because these are records, two states with equal components compare equal.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileWheel;
import io.github.sylavo.automobility.automobile.attachment.FrontAttachmentType;
import io.github.sylavo.automobility.automobile.attachment.RearAttachmentType;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2fc;

/** Render state for the garage vehicle preview; the zoom scales the drawn car. */
public record GarageVehiclePreviewState(
		Parts automobile, float yawDegrees,
		int x0, int y0, int x1, int y1, float zoom, Matrix3x2fc pose, ScreenRectangle scissorArea,
		ScreenRectangle bounds
) implements PictureInPictureRenderState {
	@Override
	public float scale() {
		return zoom;
	}

	/** The parts a preview car is drawn from; equal parts draw the same car. */
	public record Parts(AutomobileFrame frame, AutomobileWheel wheel, AutomobileEngine engine,
			RearAttachmentType<?> rearType, FrontAttachmentType<?> frontType) {
	}
}
