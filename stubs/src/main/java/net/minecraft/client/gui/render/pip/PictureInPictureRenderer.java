// Stand-in for Minecraft's PictureInPictureRenderer: renders a state into its GUI texture (recorded, not rasterised).
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.stream.Collectors;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
	private boolean closed;
	private String texture;

	public abstract Class<T> getRenderStateClass();

	public void prepare(T state, GuiRenderState guiState, FeatureRenderDispatcher dispatcher, int guiScale) {
		if (closed) throw new IllegalStateException("Renderer closed: " + getTextureLabel());
		int width = (state.x1() - state.x0()) * guiScale;
		int height = (state.y1() - state.y0()) * guiScale;
		if (texture == null || !textureIsReadyToBlit(state)) {
			SubmitNodeStorage storage = dispatcher.getSubmitNodeStorage();
			storage.clear();
			PoseStack pose = new PoseStack();
			pose.translate(width / 2.0F, getTranslateY(height, guiScale), 0.0F);
			float scale = guiScale * state.scale();
			pose.scale(scale, scale, -scale);
			renderToTexture(state, pose, storage);
			dispatcher.renderAllFeatures();
			texture = width + "x" + height + " " + storage.nodes().stream().map(Object::toString)
					.collect(Collectors.joining("; "));
		}
		guiState.addDrawn(getTextureLabel() + " at " + state.x0() + "," + state.y0() + " " + texture);
	}

	protected boolean textureIsReadyToBlit(T state) {
		return false;
	}

	protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector submitter);

	protected float getTranslateY(int height, int guiScale) {
		return height;
	}

	protected abstract String getTextureLabel();

	@Override
	public void close() {
		closed = true;
		texture = null;
	}
}
