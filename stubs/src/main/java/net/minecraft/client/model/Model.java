// Stand-in for Minecraft's Model: a tree of model parts, posed from a render state and drawn into a vertex consumer.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<S> {
	protected final ModelPart root;

	protected Model(ModelPart root) {
		this.root = root;
	}

	public void setupAnim(S state) {
		root.resetPose();
	}

	public final void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
		root.render(pose, buffer, light, overlay, color);
	}
}
