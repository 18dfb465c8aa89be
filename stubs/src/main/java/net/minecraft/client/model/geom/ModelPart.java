// Stand-in for Minecraft's ModelPart: boxes and child parts with an offset and rotation, in 1/16 block units.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;

public final class ModelPart {
	public float x, y, z, xRot, yRot, zRot;
	public boolean visible = true;
	private final List<Cube> cubes;
	private final Map<String, ModelPart> children;

	public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
		this.cubes = cubes;
		this.children = children;
	}

	/**
	 * Zeroes offset and rotation, while Minecraft's returns each part to the initial pose it was
	 * built with.
	 */
	public void resetPose() {
		x = y = z = xRot = yRot = zRot = 0;
		children.values().forEach(ModelPart::resetPose);
	}

	public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
		if (!visible) return;
		pose.pushPose();
		pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
		if (xRot != 0 || yRot != 0 || zRot != 0) pose.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
		for (Cube cube : cubes) cube.emit(pose.last(), buffer, light, overlay, color);
		for (ModelPart child : children.values()) child.render(pose, buffer, light, overlay, color);
		pose.popPose();
	}

	/** A box from (x0, y0, z0) to (x1, y1, z1); drawn as six quads. */
	public record Cube(float x0, float y0, float z0, float x1, float y1, float z1) {
		private static final int[][] FACES = {
				{0, 4, 5, 1, 0, -1, 0}, {3, 7, 6, 2, 0, 1, 0}, {1, 3, 2, 0, 0, 0, -1},
				{4, 6, 7, 5, 0, 0, 1}, {0, 2, 6, 4, -1, 0, 0}, {5, 7, 3, 1, 1, 0, 0}};

		void emit(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
			for (int[] face : FACES) {
				for (int i = 0; i < 4; i++) {
					int corner = face[i];
					// Each face spans the whole 0 to 1 UV square, while Minecraft's cubes take UVs
					// from their texture offset.
					buffer.addVertex(pose, ((corner & 1) == 0 ? x0 : x1) / 16.0F,
									((corner & 2) == 0 ? y0 : y1) / 16.0F, ((corner & 4) == 0 ? z0 : z1) / 16.0F)
							.setColor(color).setUv(i == 1 || i == 2 ? 1 : 0, i >= 2 ? 1 : 0)
							.setOverlay(overlay).setLight(light).setNormal(pose, face[4], face[5], face[6]);
				}
			}
		}
	}
}
