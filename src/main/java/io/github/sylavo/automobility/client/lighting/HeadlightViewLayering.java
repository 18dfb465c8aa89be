package io.github.sylavo.automobility.client.lighting;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Pulls dynamically lit translucent faces forward in screen depth without moving their world placement. */
public final class HeadlightViewLayering {
	private static final float SCALE = 0.99975586F; // Binary exact near zero-fighting shift without a visible size change.

	private HeadlightViewLayering() {
	}

	/**
	 * scaleLocal applies the scale after the pose, so camera-relative points move toward the eye;
	 * 1 - 2^-12 shortens depth by about 0.024%.
	 */
	public static Matrix4f apply(Matrix4fc cameraRelativePose) {
		return new Matrix4f(cameraRelativePose).scaleLocal(SCALE);
	}
}
