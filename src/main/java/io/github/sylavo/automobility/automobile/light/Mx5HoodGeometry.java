/*
 * Geometry for the hood model: it turns open progress into a hinge angle, rotates points about the
 * hood pivot, and widens render culling bounds to cover the raised hood. It applies to the same
 * frame model as the popup headlights. mayOpen allows opening only with the engine off and the car
 * essentially still.
 */
package io.github.sylavo.automobility.automobile.light;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class Mx5HoodGeometry {
	public static final Identifier MODEL = Identifier.fromNamespaceAndPath("automobility", "frame/mx5_na_hood");
	public static final Vec3 PIVOT = new Vec3(0.0, -0.5527083333333334, -0.534375);
	public static final float OPEN_ANGLE_DEGREES = -65f;
	public static final float ENGINE_SCALE = 0.65f;

	private Mx5HoodGeometry() {}

	public static boolean appliesTo(Identifier model) {
		return Mx5PopupGeometry.appliesTo(model);
	}

	public static float angleDegrees(float progress) {
		// Progress is clamped to 0–1 and NaN or infinity counts as closed, so 0.5 gives -32.5
		// degrees.
		return OPEN_ANGLE_DEGREES * (Float.isFinite(progress) ? Math.clamp(progress, 0f, 1f) : 0f);
	}

	public static Vec3 position(Vec3 point, float progress) {
		final Vec3 v = point.subtract(PIVOT);
		final double a = Math.toRadians(angleDegrees(progress));
		final double c = Math.cos(a), s = Math.sin(a);
		// Rotation about the X axis through the pivot, so x is unchanged.
		return new Vec3(v.x, c * v.y - s * v.z, s * v.y + c * v.z).add(PIVOT);
	}

	public static AABB cullingBounds(AABB body, double carY, double wheelRadiusPixels) {
		if (!Double.isFinite(carY)) return body;
		// Wheel radius is given in pixels, sixteen to a block; e.g. radius 8 lifts the top by 0.5.
		// The top is only ever raised, never below the body's own maxY.
		final double raise = Double.isFinite(wheelRadiusPixels) ? Math.max(0.0, wheelRadiusPixels) / 16.0 : 0.0;
		return new AABB(body.minX, body.minY, body.minZ,
				body.maxX, Math.max(body.maxY, carY + raise + 1.71875 + 0.16), body.maxZ);
	}

	public static boolean mayOpen(boolean engineRunning, double speed, double boost) {
		return !engineRunning && Double.isFinite(speed) && Double.isFinite(boost)
				&& Math.abs(speed) <= 0.02 && Math.abs(boost) <= 0.02;
	}

	public static AABB cullingBounds(AABB body, Matrix4f chassis, Vec3 origin) {
		final Vec3 pivot = new Vec3(chassis.transformPosition(PIVOT.toVector3f())).add(origin);
		if (!Double.isFinite(pivot.x) || !Double.isFinite(pivot.y) || !Double.isFinite(pivot.z)) {
			// A non-finite transformed pivot falls back to the body grown by 3 blocks on every
			// side.
			return body.inflate(3.0);
		}
		final double radius = 1.25;
		// The result is the union of the body box and a 1.25-block cube around the transformed
		// pivot.
		return body.minmax(new AABB(pivot.x - radius, pivot.y - radius, pivot.z - radius,
				pivot.x + radius, pivot.y + radius, pivot.z + radius));
	}
}
