/*
 * Places a baked OBJ mesh and writes its corners into a vertex buffer. submit brackets its work in
 * a pose push and pop and applies the stored translation, Z-Y-X rotation and scale. It then lets
 * either the retained backend or the custom-geometry path draw. Both paths get the same emitter,
 * which calls emit; emit walks the draw plan or the raw triangle list and writes each corner
 * through corner.
 */
package io.github.sylavo.automobility.automobile.render.obj;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * An OBJ mesh placed by its definition (translation in blocks, rotation in degrees, scale). It
 * has no model parts: it is drawn as custom geometry, or by the retained backend when allowed.
 */
public final class ObjModel extends Model<Object> {
	private final BakedObj bake;
	private final Vector3f translation, rotation, scale;
	private final ObjDrawPlan.Cache plans = new ObjDrawPlan.Cache();

	public ObjModel(BakedObj bake, Vector3f translation, Vector3f rotation, Vector3f scale) {
		// The root part has no cubes and no children, so all drawing goes through submit.
		super(new ModelPart(List.of(), Map.of()));
		this.bake = bake;
		this.translation = translation;
		this.rotation = rotation;
		this.scale = scale;
	}

	/**
	 * The result is a copy, so changing it leaves this model's placement as it is.
	 */
	public Vector3f translation() {
		return new Vector3f(translation);
	}

	public Vector3f rotation() {
		return new Vector3f(rotation);
	}

	public Vector3f scale() {
		return new Vector3f(scale);
	}

	/**
	 * Hands the mesh to the retained backend when the caller allows it, a backend is installed
	 * and the draw path is compatible; otherwise, or when the backend declines, submits it as
	 * custom geometry.
	 */
	public void submit(PoseStack pose, SubmitNodeCollector collector, RenderType type,
			int light, int overlay, int color, boolean retained) {
		pose.pushPose();
		pose.translate(translation.x, translation.y, translation.z);
		// A zero rotation is the identity, so skipping it changes nothing except the work done.
		if (!rotation.equals(0f, 0f, 0f)) {
			pose.rotate(new Quaternionf().rotationZYX((float) Math.toRadians(rotation.z),
					(float) Math.toRadians(rotation.y), (float) Math.toRadians(rotation.x)));
		}
		pose.scale(scale.x, scale.y, scale.z);
		SubmitNodeCollector.CustomGeometryRenderer emitter = (transform, buffer) ->
				emit(transform, buffer, light, overlay, color);
		// pose.last() is read while the model's own transform is on the stack, so the retained
		// backend gets the placed mesh. A false from trySubmit falls through to custom geometry.
		if (!retained || !RetainedObjSubmission.enabled() || !ObjDrawCompatibility.permits(type)
				|| !RetainedObjSubmission.trySubmit(bake, pose.last(), collector, type, light, overlay, color, emitter)) {
			collector.submitCustomGeometry(pose, type, emitter);
		}
		// This runs on both paths and leaves the caller's stack as it was.
		pose.popPose();
	}

	/**
	 * Emits quads: merged triangle pairs from the draw plan, or, without a plan, every triangle
	 * with its last corner repeated.
	 */
	private void emit(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
		var plan = plans.forBake(bake);
		if (plan.hasPairs()) {
			for (int i = 0; i < plan.cornerCount(); i++) corner(pose, buffer, plan.corner(i), light, overlay, color);
			return;
		}
		int[] ids = bake.idVertex();
		// The test base + 2 < ids.length stops before a partial triangle: with 7 indices,
		// triangles start at 0 and 3, and index 6 is never drawn.
		for (int base = 0; base + 2 < ids.length; base += 3) {
			// k = 0..3 gives corners 0, 1, 2, 2, which turns each triangle into a quad whose last
			// two corners coincide.
			for (int k = 0; k < 4; k++) corner(pose, buffer, base + Math.min(k, 2), light, overlay, color);
		}
	}

	private void corner(PoseStack.Pose pose, VertexConsumer buffer, int corner, int light, int overlay, int color) {
		// One corner index selects separate position, normal and uv entries. Positions and normals
		// pack three floats each and uvs pack two, so a vertex id of 5 reads position[15..17].
		int v = bake.idVertex()[corner] * 3, n = bake.idNormal()[corner] * 3, t = bake.idUv()[corner] * 2;
		float[] position = bake.vertex(), normal = bake.normal(), uv = bake.uv();
		// OBJ texture rows run bottom to top, so v is flipped.
		buffer.addVertex(pose, position[v], position[v + 1], position[v + 2])
				.setColor(color)
				.setUv(uv[t], 1f - uv[t + 1])
				.setOverlay(overlay)
				.setLight(light)
				.setNormal(pose, normal[n], normal[n + 1], normal[n + 2]);
	}
}
