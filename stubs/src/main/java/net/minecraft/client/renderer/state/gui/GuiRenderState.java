// Stand-in for Minecraft's GuiRenderState: the picture-in-picture states of one GUI frame, and what their renderers drew.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
	private final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();
	private final List<String> drawn = new ArrayList<>();

	public void addPicturesInPictureState(PictureInPictureRenderState state) {
		picturesInPicture.add(state);
	}

	/** One line per picture-in-picture blit. */
	public List<String> drawn() {
		return drawn;
	}

	public void addDrawn(String line) {
		drawn.add(line);
	}

	/** Hands each state to the renderer registered for its class, as the GUI renderer does. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void preparePicturesInPicture(Collection<? extends PictureInPictureRenderer<?>> renderers, int guiScale) {
		for (PictureInPictureRenderState state : picturesInPicture) {
			for (PictureInPictureRenderer renderer : renderers) {
				if (renderer.getRenderStateClass() != state.getClass()) continue;
				renderer.prepare(state, this, new FeatureRenderDispatcher(new SubmitNodeStorage()), guiScale);
				break;
			}
		}
	}
}
