/*
 * Sets the size limits for pushing whole entity quads directly: 56-byte vertices, a 4 MiB cap on
 * one push and a cap on the target's total vertex count.
 */
package io.github.sylavo.automobility.client.lighting.direct;

final class DirectAdmission {
	static final int STRIDE = 56;
	static final int MAX_BYTES = 4 * 1024 * 1024;
	static final int MAX_NATIVE_VERTICES = 0x00ff_ffff;

	/**
	 * Counts must be whole quads (multiples of 4), with at least one source quad. The long casts
	 * keep the byte and total checks from overflowing. The byte cap lets 74,896 source vertices
	 * through.
	 */
	static boolean allows(int sourceVertices, int targetVertices) {
		return sourceVertices > 0
			&& (sourceVertices & 3) == 0
			&& targetVertices >= 0
			&& (targetVertices & 3) == 0
			&& (long) sourceVertices * STRIDE <= MAX_BYTES
			&& (long) targetVertices + sourceVertices <= MAX_NATIVE_VERTICES;
	}

	/**
	 * Checks against an empty target and throws instead of returning false; 8 vertices give 448
	 * bytes.
	 */
	static int bytes(int sourceVertices) {
		if (!allows(sourceVertices, 0)) throw new IllegalArgumentException("Bounded whole ENTITY56 quads");
		return sourceVertices * STRIDE;
	}
}
