/*
 * Each queued GarageVehiclePreviewState is handled in three steps. First the vehicle's parts are
 * measured, then the bounds are fitted to the state's rectangle, and finally the parts are
 * rendered into the texture at that scale and yaw. The fit moves the measured centre and ground to
 * the texture origin, and getTranslateY places that origin on the podium's ground line.
 */
package io.github.sylavo.automobility.screen;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

/** Renders the garage vehicle preview into its picture-in-picture GUI texture. */
public final class GarageVehiclePreviewRenderer extends PictureInPictureRenderer<GarageVehiclePreviewState> {
	/**
	 * One measuring helper per renderer keeps its cached bounds between frames while the parts
	 * stay the same.
	 */
	private final GarageVehicleRenderSupport automobile = new GarageVehicleRenderSupport();

	@Override
	public Class<GarageVehiclePreviewState> getRenderStateClass() {
		return GarageVehiclePreviewState.class;
	}

	@Override
	protected void renderToTexture(GarageVehiclePreviewState state, PoseStack pose, SubmitNodeCollector submitter) {
		GarageVehiclePreviewFit.Bounds bounds = automobile.measure(state.automobile());
		GarageVehiclePreviewFit.Fit fit = GarageVehiclePreviewFit.fit(bounds,
				state.x1() - state.x0(),
				state.y1() - state.y0());
		GarageVehicleRenderSupport.render(
				state.automobile(),
				pose,
				submitter,
				fit.scale(),
				state.yawDegrees(),
				fit.centerX(),
				fit.groundY(),
				fit.centerZ());
	}

	@Override
	protected float getTranslateY(int height, int guiScale) {
		// Uses the same ground fraction as the podium in GarageVehiclePreview, so the vehicle's
		// lowest point sits on the podium's centre row.
		return height * GarageVehiclePreviewFit.GROUND_FRACTION;
	}

	@Override
	protected String getTextureLabel() {
		return "Automobility garage vehicle";
	}
}
