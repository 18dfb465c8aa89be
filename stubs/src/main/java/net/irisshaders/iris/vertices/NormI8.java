// Stand-in for Iris's NormI8: packs a unit vector into four signed bytes.
package net.irisshaders.iris.vertices;

public final class NormI8 {
	private NormI8() {
	}

	private static int component(float value) {
		return (int) (Math.clamp(value, -1.0F, 1.0F) * 127.0F) & 0xFF;
	}

	public static int pack(float x, float y, float z, float w) {
		return component(x) | component(y) << 8 | component(z) << 16 | component(w) << 24;
	}
}
