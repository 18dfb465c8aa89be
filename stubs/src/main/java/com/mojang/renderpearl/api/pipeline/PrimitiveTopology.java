// Stand-in for the renderer's PrimitiveTopology: how vertices join into primitives.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
	QUADS
}
