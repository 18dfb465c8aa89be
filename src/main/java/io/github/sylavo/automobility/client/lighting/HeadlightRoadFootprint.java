/*
 * Lists the integer x/z grid columns under a headlight's ground footprint: a trapezoid 0.8 to each
 * side at the origin that widens by tangent per unit of distance out to range. Candidate cells
 * come from the trapezoid's bounding box. Each cell centre is mapped into forward/right
 * coordinates by inverting the basis, and cells inside the margin-widened trapezoid are kept. The
 * result is sorted nearest first and thinned to the column quota.
 */
package io.github.sylavo.automobility.client.lighting;

public final class HeadlightRoadFootprint {
	public static final int MAX_COLUMNS = 1024;

	private static final double MAX_RANGE = 38.0;
	private static final double MAX_TANGENT = 0.56;
	private static final double NEAR_HALF_WIDTH = 0.8;

	private HeadlightRoadFootprint() {
	}

	public record Column(int x, int z, double distance, double across) {
	}

	public static java.util.List<Column> columns(
			double originX, double originZ,
			double forwardX, double forwardZ,
			double rightX, double rightZ,
			double range, double tangent
	) {
		// Uses the full MAX_COLUMNS quota.
		return columns(originX, originZ, forwardX, forwardZ, rightX, rightZ, range, tangent, MAX_COLUMNS);
	}

	public static java.util.List<Column> columns(
			double originX, double originZ,
			double forwardX, double forwardZ,
			double rightX, double rightZ,
			double range, double tangent,
			int maxColumns
	) {
		if (maxColumns < 0 || maxColumns > MAX_COLUMNS) {
			throw new IllegalArgumentException("Invalid footprint quota");
		}
		for (double value : new double[] {originX, originZ, forwardX, forwardZ, rightX, rightZ, range, tangent}) {
			if (!Double.isFinite(value)) {
				throw new IllegalArgumentException("Non-finite road footprint");
			}
		}
		// Inputs outside these bounds throw rather than being clamped; basis vectors may be
		// shorter than unit length but not longer, within a small tolerance.
		if (range <= 0 || range > MAX_RANGE || tangent <= 0 || tangent > MAX_TANGENT
				|| Math.abs(originX) > 30_000_000 || Math.abs(originZ) > 30_000_000
				|| forwardX * forwardX + forwardZ * forwardZ > 1.00001
				|| rightX * rightX + rightZ * rightZ > 1.00001) {
			throw new IllegalArgumentException("Road footprint exceeds built-in bounds");
		}

		// Invert the forward/right basis so each column centre maps to distance and across coordinates.
		double determinant = forwardX * rightZ - forwardZ * rightX;
		// A near-parallel or very short basis gives a small determinant and an unstable inverse,
		// so an empty list is returned.
		if (Math.abs(determinant) < 0.25) {
			return java.util.List.of();
		}
		// These are rows of the inverse basis: with forward (0,1) and right (-1,0) the determinant
		// is 1, distance becomes dz and across becomes -dx.
		double distanceX = rightZ / determinant;
		double distanceZ = -rightX / determinant;
		double acrossX = -forwardZ / determinant;
		double acrossZ = forwardX / determinant;
		// The margins add half a cell's extent in each coordinate, so cells that overlap the
		// trapezoid edge are kept even when their centre lies outside. In the example above,
		// distanceMargin is 0.5 and acrossMargin is 0.5 plus 0.5 times tangent.
		double distanceMargin = 0.5 * (Math.abs(distanceX) + Math.abs(distanceZ));
		double acrossMargin = 0.5 * (Math.abs(acrossX) + Math.abs(acrossZ))
				+ distanceMargin * tangent;
		double minimumX = Double.POSITIVE_INFINITY;
		double maximumX = Double.NEGATIVE_INFINITY;
		double minimumZ = Double.POSITIVE_INFINITY;
		double maximumZ = Double.NEGATIVE_INFINITY;
		// The box spans the four trapezoid corners, with half-width 0.8 at the origin and 0.8 plus
		// range times tangent at the far end.
		for (double distance : new double[] {0, range}) {
			double half = NEAR_HALF_WIDTH + distance * tangent;
			for (double across : new double[] {-half, half}) {
				double x = originX + forwardX * distance + rightX * across;
				double z = originZ + forwardZ * distance + rightZ * across;
				minimumX = Math.min(minimumX, x);
				maximumX = Math.max(maximumX, x);
				minimumZ = Math.min(minimumZ, z);
				maximumZ = Math.max(maximumZ, z);
			}
		}
		var result = new java.util.ArrayList<Column>();
		for (int x = (int) Math.floor(minimumX); x <= (int) Math.floor(maximumX); x++) {
			for (int z = (int) Math.floor(minimumZ); z <= (int) Math.floor(maximumZ); z++) {
				double dx = x + 0.5 - originX;
				double dz = z + 0.5 - originZ;
				double distance = dx * distanceX + dz * distanceZ;
				double across = dx * acrossX + dz * acrossZ;
				// Clamping keeps the width test from shrinking behind the origin or widening past
				// the far end inside the distance margin.
				double clampedDistance = Math.max(0.0, Math.min(range, distance));
				if (distance < -distanceMargin || distance > range + distanceMargin
						|| Math.abs(across) > NEAR_HALF_WIDTH + clampedDistance * tangent + acrossMargin) {
					continue;
				}
				result.add(new Column(x, z, distance, across));
			}
		}
		// Sorting nearest first, then by across, gives a deterministic order for the sampling
		// below.
		result.sort(java.util.Comparator
				.comparingDouble(Column::distance)
				.thenComparingDouble(Column::across));
		if (maxColumns == 0) {
			return java.util.List.of();
		} else if (result.size() <= maxColumns) {
			return java.util.List.copyOf(result);
		} else if (maxColumns == 1) {
			// A single column is taken from the middle of the sorted list.
			return java.util.List.of(result.get(result.size() / 2));
		} else {
			// Sample the sorted columns evenly, keeping both distance endpoints.
			var bounded = new java.util.ArrayList<Column>(maxColumns);
			for (int i = 0; i < maxColumns; i++) {
				// The product is computed in long; sampling 10 columns down to 4 takes indices 0,
				// 3, 6 and 9.
				int index = (int) ((long) i * (result.size() - 1) / (maxColumns - 1));
				bounded.add(result.get(index));
			}
			return java.util.List.copyOf(bounded);
		}
	}
}
