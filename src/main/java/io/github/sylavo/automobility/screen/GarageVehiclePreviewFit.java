/*
 * Works out one uniform scale and the centre and ground origin that fit a vehicle's measured box
 * into a preview rectangle once it is tilted by PITCH_DEGREES. The preview and the renderer share
 * these constants so that the podium and the car agree on the ground line.
 */
package io.github.sylavo.automobility.screen;

/** Projection-independent framing for garage vehicle renders. */
final class GarageVehiclePreviewFit {
	static final float PITCH_DEGREES = -18.0F;
	static final float GROUND_FRACTION = 0.74F;
	static final float TOP_MARGIN = 18.0F;
	static final float BOTTOM_MARGIN = 8.0F;
	static final float WIDTH_FRACTION = 0.82F;

	private GarageVehiclePreviewFit() {
	}

	/** A local-space box whose minimum Y is the vehicle contact plane. */
	record Bounds(float minX, float minY, float minZ,
			float maxX, float maxY, float maxZ) {
		boolean valid() {
			return Float.isFinite(minX) && Float.isFinite(minY) && Float.isFinite(minZ)
					&& Float.isFinite(maxX) && Float.isFinite(maxY) && Float.isFinite(maxZ)
					&& maxX >= minX && maxY > minY && maxZ >= minZ
					&& (maxX > minX || maxZ > minZ);
		}

	}

	record Fit(float scale, float centerX, float groundY, float centerZ,
			float horizontalRadius) {
	}

	static Fit fit(Bounds bounds, int width, int height) {
		// Invalid bounds are replaced with a 2×2×4 box resting on y = 0.
		if (!bounds.valid()) {
			bounds = new Bounds(-1.0F, 0.0F, -2.0F, 1.0F, 2.0F, 2.0F);
		}

		float centerX = (bounds.minX + bounds.maxX) * 0.5F;
		float centerZ = (bounds.minZ + bounds.maxZ) * 0.5F;
		float radius = Math.max(0.01F,
				(float) Math.hypot(
						(bounds.maxX - bounds.minX) * 0.5,
						(bounds.maxZ - bounds.minZ) * 0.5));

		// The pitch becomes a positive 18°. floorDepth is how far the rear of the footprint, at
		// the given radius, drops below the ground line after tilting. topExtent is the tilted
		// height plus that drop.
		float pitch = (float) Math.toRadians(-PITCH_DEGREES);
		float floorDepth = radius * (float) Math.sin(pitch);
		float topExtent =
				(bounds.maxY - bounds.minY) * (float) Math.cos(pitch)
						+ floorDepth;
		float ground = height * GROUND_FRACTION;
		float fitWidth = Math.max(1.0F, width * WIDTH_FRACTION) / (2.0F * radius);
		float fitAboveGround =
				Math.max(1.0F, ground - TOP_MARGIN) / topExtent;
		float fitBelowGround =
				Math.max(1.0F, height - BOTTOM_MARGIN - ground)
						/ floorDepth;

		// The smallest of the three limits wins, so the car fits across, above and below the
		// ground. For the default box in a 200×100 area, radius is about 2.236 and fitWidth is
		// 164/4.47 ≈ 36.7. fitAbove is 56/2.59 ≈ 21.6 and fitBelow is 18/0.69 ≈ 26, so the scale
		// is about 21.6.
		return new Fit(
				Math.min(fitWidth, Math.min(fitAboveGround, fitBelowGround)),
				centerX,
				bounds.minY,
				centerZ,
				radius);
	}

}
