/*
 * Computes a spotlight intensity from 0 up to 0.78 for a point, after construction rejects
 * non-finite or non-positive beam parameters. Points are measured along forward and across right
 * and up, inside an elliptical cross-section that widens with distance.
 */
package io.github.sylavo.automobility.client.lighting;

import net.minecraft.world.phys.Vec3;

/// A headlight spotlight cone. Illumination is a smooth function of the
/// supplied coordinates, falling off across the cone and along its range.
public record HeadlightBeam(
		Vec3 origin,
		Vec3 forward,
		Vec3 right,
		Vec3 up,
		double range,
		double horizontalTangent,
		double verticalTangent
) {
	public HeadlightBeam {
		if (!origin.isFinite() || !forward.isFinite() || !right.isFinite()
				|| !up.isFinite() || !Double.isFinite(range)
				|| !Double.isFinite(horizontalTangent)
				|| !Double.isFinite(verticalTangent)
				|| range <= 0
				|| horizontalTangent <= 0
				|| verticalTangent <= 0) {
			throw new IllegalArgumentException("Invalid spotlight parameters");
		}
	}

	/**
	 * A null point counts as unlit instead of throwing.
	 */
	public float intensity(Vec3 point) {
		return point == null
				? 0
				: intensity(point.x, point.y, point.z);
	}

	public float intensity(double x, double y, double z) {
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
			return 0;
		}
		var dx = x - origin.x;
		var dy = y - origin.y;
		var dz = z - origin.z;
		// The offsets are projected onto forward, right and up as given, so vectors that aren't
		// unit length scale the measured coordinates.
		var axial = dx * forward.x + dy * forward.y + dz * forward.z;
		if (axial <= 0 || axial >= range) {
			return 0;
		}

		final var rectNearZEndCompensation = 0.15;
		final var rectNearZOffset = 0.1;
		// The cross-section starts with half-widths 0.15 horizontally and 0.1 vertically at the
		// origin, then widens by the tangents. This also keeps the divisions below away from zero.
		final var near = rectNearZEndCompensation
				+ axial * horizontalTangent;
		final var nearVertical = rectNearZOffset
				+ axial * verticalTangent;
		final var horizontal = (dx * right.x + dy * right.y + dz * right.z)
				/ near;
		final var vertical = (dx * up.x + dy * up.y + dz * up.z)
				/ nearVertical;
		// Points with radial below 1 lie inside the elliptical cross-section; radial is already
		// squared, so the angular falloff runs over squared distance.
		final var radial = horizontal * horizontal + vertical * vertical;
		if (radial >= 1) {
			return 0;
		}

		final var angular = 1 - smoothstep(0.45, 1, radial);
		final var distance = 1 - smoothstep(range * 0.35, range, axial);
		// For example, with range 20 and a point on the axis at distance 10, angular is 1 and t =
		// (10-7)/13 ≈ 0.231. Smoothstep gives ≈ 0.135, so distance ≈ 0.865 and the result is ≈
		// 0.675.
		return (float) (angular * distance * 0.78);
	}

	private static double smoothstep(double lower, double upper, double value) {
		// t is clamped to 0..1 before the cubic 3t²-2t³, so values below lower give 0 and values
		// above upper give 1.
		final var t = Math.max(0, Math.min(1, (value - lower) / (upper - lower)));
		return t * t * (3 - 2 * t);
	}
}
