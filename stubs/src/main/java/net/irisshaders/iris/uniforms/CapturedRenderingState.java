// Stand-in for Iris's CapturedRenderingState: the level matrices captured for the frame.
package net.irisshaders.iris.uniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class CapturedRenderingState {
	public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();
	/**
	 * Stays identity; Iris refreshes both matrices every frame.
	 */
	private final Matrix4f projection = new Matrix4f();
	private final Matrix4f modelView = new Matrix4f();

	public Matrix4fc getGbufferProjection() {
		return projection;
	}

	public Matrix4fc getGbufferModelView() {
		return modelView;
	}
}
