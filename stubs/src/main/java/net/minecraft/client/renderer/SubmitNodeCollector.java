// Stand-in for Minecraft's SubmitNodeCollector: where renderers submit models and custom geometry for a frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;

import org.jetbrains.annotations.Nullable;

/**
 * Only two kinds of submission here; the game's collector also takes text, shadows and items.
 */
public interface SubmitNodeCollector {
	<S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type,
			int light, int overlay, int color, @Nullable UvMapping sprite, int outlineColor);

	void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);

	@FunctionalInterface
	interface CustomGeometryRenderer {
		void render(PoseStack.Pose pose, VertexConsumer buffer);
	}
}
