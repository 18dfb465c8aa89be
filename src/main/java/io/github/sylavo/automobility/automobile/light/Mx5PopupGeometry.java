/*
 * Geometry for the popup headlights on one frame model. Closed lamps are turned 40 degrees about
 * the X axis through the pivot, and progress 1 brings them to 0 degrees. position and direction
 * rotate points and vectors, and chassis builds a matrix with the same rotation. lightReady passes
 * other frames immediately, while this one waits until the lamps are fully up.
 */
package io.github.sylavo.automobility.automobile.light;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class Mx5PopupGeometry {
	public static final Identifier FRAME = Identifier.fromNamespaceAndPath("automobility", "frame/mx5_na");
	public static final Identifier LEFT_MODEL = Identifier.fromNamespaceAndPath(
			"automobility", "frame/mx5_na_headlights_left");
	public static final Identifier RIGHT_MODEL = Identifier.fromNamespaceAndPath(
			"automobility", "frame/mx5_na_headlights_right");
	public static final Vec3 PIVOT = new Vec3(0.0, -0.575, -1.2);
	public static final float CLOSED_ANGLE_DEGREES = 40f;

	private Mx5PopupGeometry() {}

	public static boolean appliesTo(Identifier frameModel) {
		return FRAME.equals(frameModel);
	}

	public static float angleDegrees(float progress) {
		final float finite = Float.isFinite(progress) ? Math.clamp(progress, 0f, 1f) : 0f;
		// E.g. progress 0.25 gives 30 degrees; NaN counts as closed.
		return (1f - finite) * CLOSED_ANGLE_DEGREES;
	}

	public static boolean lightReady(Identifier frameModel, float progress) {
		// Any other frame is always ready; this one needs progress of at least 0.999999, which
		// tolerates float error near 1.
		return !appliesTo(frameModel) || Float.isFinite(progress) && progress >= 0.999999f;
	}

	public static Vec3 position(Vec3 point, float progress) {
		return direction(point.subtract(PIVOT), progress).add(PIVOT);
	}

	public static Vec3 direction(Vec3 vector, float progress) {
		final double angle = Math.toRadians(angleDegrees(progress));
		final double cos = Math.cos(angle), sin = Math.sin(angle);
		return new Vec3(vector.x, cos * vector.y - sin * vector.z, sin * vector.y + cos * vector.z);
	}

	public static Matrix4f chassis(Matrix4f chassis, float progress) {
		// Translating to the pivot, rotating and translating back makes the rotation turn about
		// the pivot; the input matrix is copied, not changed.
		return new Matrix4f(chassis)
				.translate((float)PIVOT.x, (float)PIVOT.y, (float)PIVOT.z)
				.rotateX((float)Math.toRadians(angleDegrees(progress)))
				.translate((float)-PIVOT.x, (float)-PIVOT.y, (float)-PIVOT.z);
	}
}
