package io.github.sylavo.automobility.automobile.render.obj;

/**
 * A triangulated OBJ mesh. Each triangle corner has one index into each attribute array:
 * vertex and normal hold three floats per entry, uv two.
 */
public record BakedObj(int[] idVertex, int[] idNormal, int[] idUv, float[] vertex, float[] normal, float[] uv) {
}
