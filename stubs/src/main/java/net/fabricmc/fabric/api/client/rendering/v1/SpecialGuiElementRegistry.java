// Stand-in for Fabric API's SpecialGuiElementRegistry: factories of mod picture-in-picture renderers, made once per GUI renderer.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

public final class SpecialGuiElementRegistry {
	private static final List<Factory> FACTORIES = new ArrayList<>();

	private SpecialGuiElementRegistry() {}

	public static void register(Factory factory) {
		FACTORIES.add(factory);
	}

	/** What the GUI renderer does when it is made: one renderer from each factory. */
	public static List<PictureInPictureRenderer<?>> createRenderers(Context context) {
		List<PictureInPictureRenderer<?>> renderers = new ArrayList<>();
		for (Factory factory : FACTORIES) renderers.add(factory.createSpecialRenderer(context));
		return renderers;
	}

	@FunctionalInterface
	public interface Factory {
		PictureInPictureRenderer<?> createSpecialRenderer(Context context);
	}

	public record Context(Minecraft client) {}
}
