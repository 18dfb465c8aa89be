// Stand-in for Minecraft's SubmitNodeStorage: records each submission; drawing it counts vertices, colours and how far they reach from its pose.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Submissions stay in one list in call order, each drawn into its own counting buffer, rather than
 * being batched by render type as in the game.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
	private final List<Node> nodes = new ArrayList<>();

	@Override
	public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type,
			int light, int overlay, int color, @Nullable UvMapping sprite, int outlineColor) {
		PoseStack copy = new PoseStack();
		copy.last().set(pose.last());
		nodes.add(new Node("model " + model.getClass().getSimpleName(), type, copy.last().pose(), out -> {
			model.setupAnim(state);
			model.renderToBuffer(copy, out, light, overlay, color);
		}));
	}

	@Override
	public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
		PoseStack.Pose copy = pose.last().copy();
		nodes.add(new Node("custom", type, copy.pose(), out -> renderer.render(copy, out)));
	}

	public List<Node> nodes() {
		return nodes;
	}

	public void clear() {
		nodes.clear();
	}

	/** One submission: what, its render type, its pose and, once drawn, what it emitted into its buffer. */
	public static final class Node extends BufferBuilder {
		public final String what;
		public final RenderType type;
		public final Matrix4f pose;
		private final Consumer<VertexConsumer> draw;
		private final Set<Integer> colours = new LinkedHashSet<>();
		private boolean drawn;
		private float reach;
		private String failure;

		Node(String what, RenderType type, Matrix4f pose, Consumer<VertexConsumer> draw) {
			this.what = what;
			this.type = type;
			this.pose = pose;
			this.draw = draw;
		}

		/** Runs the draw once into this node's counter. */
		public void draw() {
			if (drawn) return;
			drawn = true;
			try {
				draw.accept(this);
			} catch (RuntimeException e) {
				failure = e.toString();
			}
		}

		@Override
		public String toString() {
			return what + " " + type + String.format(" scale=%.3f", pose.getScale(new Vector3f()).x) + " vertices=" + vertices
					+ (reach < 0.05F ? "" : String.format(" reach=%.1f", reach))
					+ (Math.abs(pitch()) < 0.5F ? "" : String.format(" pitch=%.0f", pitch()))
					+ (colours.isEmpty() ? "" : " colours=" + colours.stream()
							.map(c -> String.format("#%08x", c)).collect(Collectors.joining(",")))
					+ (failure == null ? "" : " failed=" + failure);
		}

		/** Degrees the pose's +z axis is tilted up from level: a hinge or a wheel's roll. */
		private float pitch() {
			Vector3f forward = pose.transformDirection(0, 0, 1, new Vector3f()).normalize();
			return (float) Math.toDegrees(Math.asin(forward.y));
		}

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			reach = Math.max(reach, pose.getTranslation(new Vector3f()).distance(x, y, z));
			return super.addVertex(x, y, z);
		}

		@Override
		public VertexConsumer setColor(int red, int green, int blue, int alpha) {
			if (colours.size() < 16) colours.add(alpha << 24 | red << 16 | green << 8 | blue);
			return this;
		}
	}
}
