/*
 * Renders a vehicle's parts with a GUI pose, and measures their geometry by replaying the same
 * AutomobileRenderer call into a collector that keeps only vertex positions. measure caches its
 * last valid result, keyed on the parts and the baked model list. render then uses the fitted
 * origin and scale so the measured centre and ground land at the pose origin.
 */
package io.github.sylavo.automobility.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.light.Mx5HoodGeometry;
import io.github.sylavo.automobility.automobile.light.Mx5PopupGeometry;
import io.github.sylavo.automobility.automobile.render.AutomobileModels;
import io.github.sylavo.automobility.automobile.render.AutomobileRenderer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;

import org.jetbrains.annotations.Nullable;

final class GarageVehicleRenderSupport {
	/** Packed full-bright light coordinates. */
	private static final int FULL_BRIGHT = 15728880;

	/**
	 * These stay null until the first valid measurement, and together they form a one-entry cache
	 * for each instance.
	 */
	private GarageVehiclePreviewState.Parts measuredParts;
	private List<Model<?>> measuredModels;
	private GarageVehiclePreviewFit.Bounds measuredBounds;

	static void render(GarageVehiclePreviewState.Parts parts, PoseStack pose,
			SubmitNodeCollector submitter, float scale, float yawDegrees,
			float originX, float originY, float originZ) {
		Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
		pose.pushPose();
		try {
			// PoseStack applies the transform given last to vertices first. A vertex is first
			// shifted so the fitted origin sits at zero, then turned by yaw, tilted by pitch,
			// flipped and scaled.
			pose.scale(scale, scale, scale);
			// Turn the model upright in GUI space, then apply pitch and yaw.
			pose.rotate(Axis.ZP.rotationDegrees(180.0F));
			pose.rotate(Axis.XP.rotationDegrees(GarageVehiclePreviewFit.PITCH_DEGREES));
			pose.rotate(Axis.YP.rotationDegrees(yawDegrees));
			pose.translate(-originX, -originY, -originZ);
			AutomobileRenderer.render(
					pose,
					submitter,
					FULL_BRIGHT,
					OverlayTexture.NO_OVERLAY,
					0.0F,
					parts);
		} finally {
			pose.popPose();
		}
	}

	/**
	 * The list covers the chosen parts plus the popup, hood and window models. measure compares it
	 * with equals, so if any entry returned by AutomobileModels changes, the cached bounds are
	 * dropped.
	 */
	static List<Model<?>> bakedModels(GarageVehiclePreviewState.Parts parts) {
		return Collections.unmodifiableList(Arrays.asList(new Model<?>[]{
				AutomobileModels.getModel(parts.frame().model().modelId()),
				AutomobileModels.getModel(parts.wheel().model().modelId()),
				AutomobileModels.getModel(parts.engine().model().modelId()),
				AutomobileModels.getModel(parts.rearType().model().modelId()),
				AutomobileModels.getModel(parts.frontType().model().modelId()),
				AutomobileModels.getModel(Mx5PopupGeometry.LEFT_MODEL),
				AutomobileModels.getModel(Mx5PopupGeometry.RIGHT_MODEL),
				AutomobileModels.getModel(Mx5HoodGeometry.MODEL),
				AutomobileModels.getModel(Automobility.rl("frame/motorcar_window"))}));
	}

	GarageVehiclePreviewFit.Bounds measure(GarageVehiclePreviewState.Parts parts) {
		return measure(parts, bakedModels(parts));
	}

	GarageVehiclePreviewFit.Bounds measure(GarageVehiclePreviewState.Parts parts,
			List<Model<?>> models) {
		// Returns the cached box only when the parts and the model list both match the last valid
		// measurement.
		if (measuredBounds != null && parts.equals(measuredParts) && models.equals(measuredModels)) {
			return measuredBounds;
		}

		// Renders with a fresh identity pose, so the bounds are in the vehicle's own local space.
		BoundsCollector collector = new BoundsCollector();
		AutomobileRenderer.render(
				new PoseStack(),
				collector,
				FULL_BRIGHT,
				OverlayTexture.NO_OVERLAY,
				0.0F,
				parts);
		GarageVehiclePreviewFit.Bounds result = collector.vertices.bounds();
		// An invalid result, such as one with no vertices, is returned but not cached, so the next
		// call measures again. fit then uses its default box.
		if (!result.valid()) return result;
		measuredBounds = result;
		measuredParts = parts;
		measuredModels = models;
		return measuredBounds;
	}

	/**
	 * Instead of queuing submissions, draws models and custom geometry at once into the position
	 * recorder. Other submission kinds keep SubmitNodeStorage's behaviour.
	 */
	private static final class BoundsCollector extends SubmitNodeStorage {
		private final BoundsVertices vertices = new BoundsVertices();

		@Override
		public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type,
				int light, int overlay, int color, @Nullable UvMapping sprite, int outlineColor) {
			// Applies the model's animation state before drawing, so the posed geometry is what
			// gets measured.
			model.setupAnim(state);
			model.renderToBuffer(pose, vertices, light, overlay, color);
		}

		@Override
		public void submitCustomGeometry(PoseStack pose, RenderType type,
				SubmitNodeCollector.CustomGeometryRenderer renderer) {
			renderer.render(pose.last(), vertices);
		}
	}

	private static final class BoundsVertices implements VertexConsumer {
		/**
		 * Starting at infinities lets the first finite vertex set both limits. If no vertex
		 * arrives, the box stays infinite and valid() rejects it.
		 */
		private float minX = Float.POSITIVE_INFINITY;
		private float minY = Float.POSITIVE_INFINITY;
		private float minZ = Float.POSITIVE_INFINITY;
		private float maxX = Float.NEGATIVE_INFINITY;
		private float maxY = Float.NEGATIVE_INFINITY;
		private float maxZ = Float.NEGATIVE_INFINITY;

		GarageVehiclePreviewFit.Bounds bounds() {
			return new GarageVehiclePreviewFit.Bounds(minX, minY, minZ, maxX, maxY, maxZ);
		}

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			// Non-finite positions are skipped so that they cannot spoil the box.
			if (Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)) {
				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				minZ = Math.min(minZ, z);
				maxX = Math.max(maxX, x);
				maxY = Math.max(maxY, y);
				maxZ = Math.max(maxZ, z);
			}
			return this;
		}

		/**
		 * Every attribute other than position is discarded. Each setter returns this so the
		 * builder chain continues.
		 */
		@Override
		public VertexConsumer setColor(int red, int green, int blue, int alpha) {
			return this;
		}

		@Override
		public VertexConsumer setColor(int color) {
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			return this;
		}

		public VertexConsumer setUv3(float u, float v) {
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(float width) {
			return this;
		}
	}
}
