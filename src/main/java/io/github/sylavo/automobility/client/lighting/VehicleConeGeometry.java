/*
 * Builds one headlight beam for the renderer and trims it against the world. The Volume
 * constructor spreads 16 edge directions around an ellipse. When the scan box for the full range
 * would be too large, it shortens the range by bisection. The caller then reports obstacles and
 * unloaded boxes, and each report can only lower the per-side cuts. opacity fades the beam along
 * the final range.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.Arrays;

/**
 * The visible volume of one headlight beam: 16 edge rays from the lamp around an elliptical
 * cross-section, each cut short where it first meets an obstacle. Ray parameters are distances
 * along forward, since every edge has a forward component of exactly 1.
 */
public final class VehicleConeGeometry {
	private static final int SIDES = 16;
	/** The renderer's scan widens the floored bounds by one cell each side and allows 8192. */
	private static final long MAX_CELLS = 8192L;

	private VehicleConeGeometry() {
	}

	public record V(double x, double y, double z) {
	}

	public record Box(double x0, double y0, double z0, double x1, double y1, double z1) {
	}

	public static final class Volume {
		public final V origin, forward;
		public final V[] edge = new V[SIDES];
		/** How far each side reaches before its first obstacle; starts at the range. */
		public final double[] cut = new double[SIDES];
		/** Encloses every edge out to the range. */
		public final Box bounds;
		/** The range, shortened when the full beam would need more than MAX_CELLS scan cells. */
		private final double range;

		public Volume(V origin, V forward, V right, V up, double range, double hTan, double vTan) {
			this.origin = origin;
			this.forward = forward;
			for (int s = 0; s < SIDES; s++) {
				// Angles step by 22.5 degrees. Side 0 points along right by hTan and side 4 along
				// up by vTan, so the section one unit ahead is an ellipse with those half-axes.
				double angle = 2 * Math.PI * s / SIDES, h = Math.cos(angle) * hTan, v = Math.sin(angle) * vTan;
				edge[s] = new V(forward.x + right.x * h + up.x * v, forward.y + right.y * h + up.y * v,
						forward.z + right.z * h + up.z * v);
			}
			double length = range;
			if (cells(enclose(range)) > MAX_CELLS) {
				// The longest beam that fits, found by halving; a zero-length beam spans 27 cells.
				double fits = 0, fails = range;
				// fits starts at 0, which always fits, and stays the longest length tested under
				// the limit; 20 halvings pin it to within range / 2^20.
				for (int i = 0; i < 20; i++) {
					double middle = (fits + fails) / 2;
					if (cells(enclose(middle)) > MAX_CELLS) fails = middle;
					else fits = middle;
				}
				length = fits;
			}
			this.range = length;
			this.bounds = enclose(length);
			Arrays.fill(cut, length);
		}

		private Box enclose(double length) {
			double x0 = origin.x, y0 = origin.y, z0 = origin.z, x1 = x0, y1 = y0, z1 = z0;
			for (V e : edge) {
				double x = origin.x + e.x * length, y = origin.y + e.y * length, z = origin.z + e.z * length;
				x0 = Math.min(x0, x); y0 = Math.min(y0, y); z0 = Math.min(z0, z);
				x1 = Math.max(x1, x); y1 = Math.max(y1, y); z1 = Math.max(z1, z);
			}
			return new Box(x0, y0, z0, x1, y1, z1);
		}

		private static long cells(Box b) {
			// Each axis counts its floored span plus three. For example, x from 0.5 to 2.2 covers
			// cells 0..2 plus one cell on each side, 5 in all.
			return (long) (Math.floor(b.x1) - Math.floor(b.x0) + 3) * (long) (Math.floor(b.y1) - Math.floor(b.y0) + 3)
					* (long) (Math.floor(b.z1) - Math.floor(b.z0) + 3);
		}

		/** An unloaded cell hides the beam behind it like a solid block. */
		public void unknown(Box box) {
			obstacle(box.x0, box.y0, box.z0, box.x1, box.y1, box.z1);
		}

		/**
		 * Shortens every side whose outer edge, or the inner shell's ray halfway to the axis,
		 * enters the box before its current cut.
		 */
		public void obstacle(double x0, double y0, double z0, double x1, double y1, double z1) {
			double[] min = {x0, y0, z0}, max = {x1, y1, z1};
			for (int s = 0; s < SIDES; s++) {
				V e = edge[s];
				// The current cut is passed as the limit, so a cut only ever gets shorter.
				cut[s] = hit(e.x, e.y, e.z, min, max, cut[s]);
				// The halfway ray still has a forward component of 1, so its parameter can be
				// compared with the edge's.
				cut[s] = hit((e.x + forward.x) / 2, (e.y + forward.y) / 2, (e.z + forward.z) / 2, min, max, cut[s]);
			}
		}

		/** The entry parameter of the ray into the box, or the limit when it misses before it. */
		private double hit(double dx, double dy, double dz, double[] min, double[] max, double limit) {
			double[] o = {origin.x, origin.y, origin.z}, d = {dx, dy, dz};
			// The search runs over 0..limit, so boxes behind the lamp or beyond the current cut
			// are missed.
			double lo = 0, hi = limit;
			for (int a = 0; a < 3; a++) {
				// A ray parallel to this axis is inside the slab everywhere or nowhere.
				if (Math.abs(d[a]) < 1e-12) {
					if (o[a] < min[a] || o[a] > max[a]) return limit;
					continue;
				}
				// Taking the min and max of t0 and t1 handles a negative direction.
				double t0 = (min[a] - o[a]) / d[a], t1 = (max[a] - o[a]) / d[a];
				lo = Math.max(lo, Math.min(t0, t1));
				hi = Math.min(hi, Math.max(t0, t1));
				if (lo > hi) return limit;
			}
			// lo is 0 when the lamp sits inside the box, which cuts that side to nothing.
			return lo;
		}

		/**
		 * Alpha at distance d: it rises over the first 0.75 blocks, is full to 35% of the range,
		 * then falls smoothly to 0 at the range. The inner shell (0) is the brighter one.
		 */
		public double opacity(double d, int shell) {
			if (!(d > 0) || d >= range) return 0;
			// With range 20, t is 0 up to a distance of 7 and reaches 1 at 20.
			double t = Math.clamp((d - range * 0.35) / (range * 0.65), 0.0, 1.0);
			// This is a reversed smoothstep: t = 0.5 gives far = 0.5.
			double far = 1 - t * t * (3 - 2 * t);
			// At d = 0.375 in shell 0 with no far fade, the result is 0.2 * 0.5 = 0.1.
			return (shell == 0 ? 0.2 : 0.07) * Math.min(1, d / 0.75) * far;
		}
	}
}
