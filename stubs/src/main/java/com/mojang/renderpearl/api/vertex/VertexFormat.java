// Stand-in for the renderer's VertexFormat: a named vertex layout with its byte size.
package com.mojang.renderpearl.api.vertex;

public final class VertexFormat {
	private final String name;
	private final int vertexSize;

	public VertexFormat(String name, int vertexSize) {
		this.name = name;
		this.vertexSize = vertexSize;
	}

	public int getVertexSize() {
		return vertexSize;
	}

	@Override
	public String toString() {
		return name;
	}
}
