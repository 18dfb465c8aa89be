// Stand-in for Sodium's VertexBufferWriter: a vertex consumer that accepts whole vertices from native memory.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter {
	static VertexBufferWriter tryOf(VertexConsumer consumer) {
		return consumer instanceof VertexBufferWriter writer ? writer : null;
	}

	void push(MemoryStack stack, long pointer, int count, VertexFormat format);
}
