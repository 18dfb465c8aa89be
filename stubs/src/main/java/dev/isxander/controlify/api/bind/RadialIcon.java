// Stand-in for Controlify's RadialIcon: draws an icon in the radial menu.
package dev.isxander.controlify.api.bind;

import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface RadialIcon {
	void draw(GuiGraphicsExtractor graphics, int x, int y, float tickDelta);
}
