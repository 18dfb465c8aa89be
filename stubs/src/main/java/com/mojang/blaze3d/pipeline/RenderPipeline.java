// Stand-in for Minecraft's RenderPipeline: a named shader pipeline.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
	@Override
	public String toString() {
		return name;
	}
}
