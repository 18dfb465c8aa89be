// Stand-in for Iris's BufferBuilderPolygonView: reads the four vertices of a quad from native vertex memory.
package net.irisshaders.iris.vertices;

import org.lwjgl.system.MemoryUtil;

public final class BufferBuilderPolygonView {
	private long base;
	private final long[] offsets = new long[4];
	private int position;
	private int uv;

	public void setup(long base, long[] vertexOffsets, int positionOffset, int uvOffset) {
		this.base = base;
		System.arraycopy(vertexOffsets, 0, offsets, 0, 4);
		this.position = positionOffset;
		this.uv = uvOffset;
	}

	public float x(int vertex) {
		return MemoryUtil.memGetFloat(base + offsets[vertex] + position);
	}

	public float y(int vertex) {
		return MemoryUtil.memGetFloat(base + offsets[vertex] + position + 4);
	}

	public float z(int vertex) {
		return MemoryUtil.memGetFloat(base + offsets[vertex] + position + 8);
	}

	public float u(int vertex) {
		return MemoryUtil.memGetFloat(base + offsets[vertex] + uv);
	}

	public float v(int vertex) {
		return MemoryUtil.memGetFloat(base + offsets[vertex] + uv + 4);
	}
}
