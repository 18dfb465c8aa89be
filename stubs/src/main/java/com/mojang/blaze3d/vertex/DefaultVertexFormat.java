// Stand-in for Minecraft's DefaultVertexFormat: the built-in vertex layouts.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

/**
 * Only ENTITY is defined here; Minecraft's DefaultVertexFormat also holds its other built-in
 * vertex layouts.
 */
public final class DefaultVertexFormat {
	/** Position, colour, uv, overlay, light, normal and padding: 36 bytes. */
	public static final VertexFormat ENTITY = new VertexFormat("entity", 36);

	private DefaultVertexFormat() {
	}
}
