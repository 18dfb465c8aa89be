/*
 * Holds one pluggable backend in a static field: install sets it, disable clears it, and trySubmit
 * packs a draw into a Request and returns whatever the backend answers.
 */
package io.github.sylavo.automobility.automobile.render.obj;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Hands OBJ draws to an optional installed retained-mesh backend. */
public final class RetainedObjSubmission {
	private static Backend backend;

	private RetainedObjSubmission() {
	}

	public static void install(Backend value) {
		backend = Objects.requireNonNull(value);
	}

	static boolean enabled() {
		return backend != null;
	}

	public static void disable() {
		backend = null;
	}

	static boolean trySubmit(
			BakedObj bake,
			PoseStack.Pose pose,
			SubmitNodeCollector collector,
			RenderType type,
			int light,
			int overlay,
			int color,
			SubmitNodeCollector.CustomGeometryRenderer emitter) {
		// Passes pose.copy() rather than the caller's pose and calls backend directly, so
		// enabled() must be true here.
		return backend.submit(new Request(bake, pose.copy(), collector, type, light, overlay, color, emitter));
	}

	@FunctionalInterface
	public interface Backend {
		boolean submit(Request request);
	}

	public record Request(
			BakedObj bake,
			PoseStack.Pose pose,
			SubmitNodeCollector collector,
			RenderType type,
			int light,
			int overlay,
			int color,
			SubmitNodeCollector.CustomGeometryRenderer emitter) {
	}
}
