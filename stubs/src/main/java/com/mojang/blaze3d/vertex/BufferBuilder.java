// Stand-in for Minecraft's BufferBuilder: counts the vertices written into one open buffer (nothing is uploaded).
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public class BufferBuilder implements VertexConsumer {
	private VertexFormat format;
	private PrimitiveTopology primitiveTopology;
	private boolean building = true;
	protected int vertices;

	private void endLastVertex() {
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		if (!building) throw new IllegalStateException("Not building!");
		vertices++;
		return this;
	}

	/**
	 * Color, UV, normal and width are ignored and only vertices are counted, where Minecraft's
	 * BufferBuilder writes them into the buffer.
	 */
	@Override
	public VertexConsumer setColor(int red, int green, int blue, int alpha) {
		return this;
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		return this;
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		return this;
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		return this;
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		return this;
	}

	@Override
	public VertexConsumer setLineWidth(float width) {
		return this;
	}
}
