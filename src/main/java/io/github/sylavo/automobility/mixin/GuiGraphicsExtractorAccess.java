/*
 * Mixin accessor that returns the GuiRenderState held by a GuiGraphicsExtractor, letting mod code
 * reach the render state behind that graphics helper.
 */
package io.github.sylavo.automobility.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorAccess {
	@Accessor("guiRenderState")
	GuiRenderState automobility$garageRenderState();
}
