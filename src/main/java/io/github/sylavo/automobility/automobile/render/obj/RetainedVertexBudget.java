/*
 * Turns a triangle corner count into four vertices per triangle and a byte bound of 80 per vertex
 * plus 4096.
 */
package io.github.sylavo.automobility.automobile.render.obj;

/** Upper-bounds retained mesh storage from a triangle corner count. */
public final class RetainedVertexBudget {
	private RetainedVertexBudget() {
	}

	public static long vertices(int triangleCorners) {
		return triangleCorners > 0 && triangleCorners % 3 == 0
				? triangleCorners / 3L * 4L
				: 0L;
	}

	public static long upperBytes(int triangleCorners) {
		long vertices = vertices(triangleCorners);
		// Example: 9 corners give 12 vertices and 12*80+4096 = 5056 bytes; counts that are not
		// positive or not a multiple of 3 give 0.
		return vertices == 0 ? 0 : vertices * 80L + 4096L;
	}
}
