/*
 * Compiles a baked OBJ triangle list into a plan of four-corner groups. Each triangle is merged
 * with the next one into a quad when they share an edge with identical attributes, and is
 * otherwise padded by repeating its last corner. Entries are corner slots into the mesh's index
 * arrays. compile returns the shared empty plan for malformed meshes and for meshes where nothing
 * merged, and Cache keeps one plan per bake instance.
 */
package io.github.sylavo.automobility.automobile.render.obj;

import java.util.Arrays;

final class ObjDrawPlan {
	private static final ObjDrawPlan NONE = new ObjDrawPlan(new int[0], 0);
	private final int[] corners;
	private final int pairs;

	private ObjDrawPlan(int[] corners, int pairs) {
		this.corners = corners;
		this.pairs = pairs;
	}

	boolean hasPairs() {
		return pairs != 0;
	}

	int pairCount() {
		return pairs;
	}

	int cornerCount() {
		return corners.length;
	}

	int corner(int index) {
		return corners[index];
	}

	static ObjDrawPlan compile(BakedObj mesh) {
		int count = mesh.idVertex().length;
		if (count < 6 || count > 1_000_000
				|| count % 3 != 0
				|| mesh.idNormal().length != count
				|| mesh.idUv().length != count
				|| !valid(mesh.idVertex(), mesh.vertex(), 3)
				|| !valid(mesh.idNormal(), mesh.normal(), 3)
				|| !valid(mesh.idUv(), mesh.uv(), 2)) {
			return NONE;
		}
		// Upper bound of four entries per triangle; copyOf trims it after merged pairs have used
		// fewer.
		var result = new int[count / 3 * 4];
		int written = 0;
		int pairs = 0;
		for (int base = 0; base < count; base += 3) {
			// Only tried when a full next triangle follows. Example: slots 0-2 and 3-5, with slot
			// 3 matching slot 2 and slot 5 matching slot 0, give d = 4, so the group is 0,1,2,4
			// and base then skips to 6.
			int d = base + 5 < count ? otherCorner(mesh, base) : -1;
			result[written++] = base;
			result[written++] = base + 1;
			result[written++] = base + 2;
			// An unmerged triangle becomes the degenerate group base, base+1, base+2, base+2.
			result[written++] = d >= 0 ? d : base + 2;
			if (d >= 0) {
				pairs++;
				base += 3;
			}
		}
		// With no merges the result is the shared empty NONE, so callers can test hasPairs alone.
		return pairs == 0 ? NONE : new ObjDrawPlan(Arrays.copyOf(result, written), pairs);
	}

	/**
	 * Checks that the flat array holds whole tuples of the given width and that every index points
	 * at one of them.
	 */
	private static boolean valid(int[] indices, float[] values, int width) {
		if (values.length % width != 0) {
			return false;
		}
		int count = values.length / width;
		for (int index : indices) {
			if (index < 0 || index >= count) {
				return false;
			}
		}
		return true;
	}

	private static int otherCorner(BakedObj mesh, int base) {
		for (int offset = 0; offset < 3; offset++) {
			// Try each rotation of the next triangle for one sharing the edge
			// (base + 2, base); its remaining corner completes the quad.
			int c = base + 3 + offset;
			int d = base + 3 + ((offset + 1) % 3);
			int first = base + 3 + ((offset + 2) % 3);
			if (sameCorner(mesh, base + 2, c) && sameCorner(mesh, base, first)) {
				int[] quad = {base, base + 1, base + 2, d};
				for (int i = 0; i < 4; i++) {
					// A merge also needs every corner to have finite data and the first corner's
					// exact normal, and all four positions distinct, so a folded or degenerate
					// quad is refused.
					if (!finite(mesh, quad[i]) || !sameNormal(mesh, base, quad[i])) {
						return -1;
					}
					for (int j = 0; j < i; j++) {
						if (samePosition(mesh, quad[i], quad[j])) {
							return -1;
						}
					}
				}
				return d;
			}
		}
		return -1;
	}

	private static boolean finite(BakedObj mesh, int corner) {
		return finite(mesh.vertex(), mesh.idVertex()[corner], 3)
				&& finite(mesh.normal(), mesh.idNormal()[corner], 3)
				&& finite(mesh.uv(), mesh.idUv()[corner], 2);
	}

	private static boolean finite(float[] values, int index, int width) {
		for (int i = index * width; i < (index + 1) * width; i++) {
			if (!Float.isFinite(values[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean sameCorner(BakedObj mesh, int firstCorner, int secondCorner) {
		return samePosition(mesh, firstCorner, secondCorner)
				&& sameNormal(mesh, firstCorner, secondCorner)
				&& same(mesh.uv(), mesh.idUv()[firstCorner], mesh.idUv()[secondCorner], 2);
	}

	private static boolean samePosition(BakedObj mesh, int firstCorner, int secondCorner) {
		return same(mesh.vertex(), mesh.idVertex()[firstCorner], mesh.idVertex()[secondCorner], 3);
	}

	private static boolean sameNormal(BakedObj mesh, int firstCorner, int secondCorner) {
		return same(mesh.normal(), mesh.idNormal()[firstCorner], mesh.idNormal()[secondCorner], 3);
	}

	private static boolean same(float[] values, int firstIndex, int secondIndex, int width) {
		for (int i = 0; i < width; i++) {
			// Exact bit equality, no epsilon.
			if (Float.floatToRawIntBits(values[firstIndex * width + i]) != Float.floatToRawIntBits(values[secondIndex * width + i])) {
				return false;
			}
		}
		return true;
	}

	// Recompiles only when a different bake instance is passed.
	static final class Cache {
		private BakedObj bake;
		private ObjDrawPlan plan;

		/**
		 * Compares by reference, so the first call with a non-null bake always compiles because
		 * bake starts null.
		 */
		synchronized ObjDrawPlan forBake(BakedObj next) {
			if (next != bake) {
				plan = compile(next);
				bake = next;
			}
			return plan;
		}
	}
}
